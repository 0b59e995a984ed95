package sqip

/** What the buyer is verified for: a payment source, the action, the seller's location and the buyer. */
data class VerificationParameters(
  val paymentSourceId: String,
  val action: BuyerAction,
  val squareIdentifier: SquareIdentifier,
  val contact: Contact
)

sealed class BuyerAction {
  class Store : BuyerAction()

  data class Charge(val money: Money) : BuyerAction()
}

data class Money(val amount: Int, val currencyCode: Currency)

sealed class SquareIdentifier {
  data class LocationToken(val tokenId: String) : SquareIdentifier()
}

/** ISO 4217 currencies; [code] is the numeric code. */
enum class Currency(val code: Int) {
  AUD(36),
  CAD(124),
  EUR(978),
  GBP(826),
  JPY(392),
  USD(840)
}

/** ISO 3166-1 countries. */
enum class Country {
  AU,
  CA,
  ES,
  FR,
  GB,
  IE,
  JP,
  US
}
