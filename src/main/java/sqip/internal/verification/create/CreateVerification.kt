/*
 * Describes the create call, a POST to v1/verifications resolved against the Retrofit base URL. It
 * sends the client id, a location token, the payment source, the verification details and an
 * optional device profile, and the reply is a VerifyBuyerSuccessResponse.
 */
package sqip.internal.verification.create

import com.squareup.moshi.JsonClass
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import sqip.Country
import sqip.Currency
import sqip.internal.nonce.DeviceInfoRequest
import sqip.internal.verification.UnitToken
import sqip.internal.verification.VerifyBuyerSuccessResponse
import sqip.internal.verification.models.VerificationDetails

@Suppress("PropertyName")
@JsonClass(generateAdapter = true)
internal data class CreateVerificationRequest(
  val client_id: String,
  val universal_token: UnitToken,
  val payment_source: String,
  val verification_details: VerificationDetails,
  val device_profile: DeviceInfoRequest?
)

/**
 * Has the same fields as Contact under the same names; it is serialized as
 * VerificationDetails.billing_contact.
 */
@Suppress("PropertyName")
@JsonClass(generateAdapter = true)
data class InternalContact(
  val given_name: String,
  val family_name: String?,
  val email: String?,
  val phone: String?,
  val address_lines: List<String>?,
  val city: String?,
  val region: String?,
  val postal_code: String?,
  val country_code: Country?
)

/**
 * Moshi writes the currency by enum name, not by its numeric Currency.code.
 */
@JsonClass(generateAdapter = true)
data class InternalMoney(val amount: Int, val currencyCode: Currency)

internal interface CreateVerificationService {
  @POST("v1/verifications")
  fun createVerifyBuyerToken(@Body request: CreateVerificationRequest): Call<VerifyBuyerSuccessResponse>
}
