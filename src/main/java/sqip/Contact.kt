/*
 * Holds a buyer's contact details under snake_case property names. Instances are made through
 * Builder, where every optional field starts as null and the required given name is supplied only
 * at build time. The constructor is internal, so code outside the module gets a Contact only from
 * Builder.build.
 */
package sqip

/** The buyer's contact details; only the given name is required. */
@Suppress("PropertyName")
data class Contact internal constructor(
  val given_name: String,
  val family_name: String?,
  val email: String?,
  val phone: String?,
  val address_lines: List<String>?,
  val city: String?,
  val region: String?,
  val postal_code: String?,
  val country_code: Country?
) {

  /**
   * Each setter returns the builder so calls can chain. Calling a setter twice keeps the last
   * value, and a setter that is never called leaves its field null.
   */
  class Builder {
    private var familyName: String? = null
    private var email: String? = null
    private var phone: String? = null
    private var addressLines: List<String>? = null
    private var city: String? = null
    private var region: String? = null
    private var postalCode: String? = null
    private var countryCode: Country? = null

    fun familyName(familyName: String) = apply { this.familyName = familyName }
    fun email(email: String) = apply { this.email = email }
    fun phone(phone: String) = apply { this.phone = phone }
    fun addressLines(addressLines: List<String>) = apply { this.addressLines = addressLines }
    fun city(city: String) = apply { this.city = city }
    fun region(region: String) = apply { this.region = region }
    fun postalCode(postalCode: String) = apply { this.postalCode = postalCode }
    fun countryCode(countryCode: Country) = apply { this.countryCode = countryCode }

    fun build(givenName: String) = Contact(
      givenName, familyName, email, phone, addressLines, city, region, postalCode, countryCode
    )
  }
}
