/*
 * Extension helpers that turn public SDK types into the internal verification models and query
 * lists of verification challenges. The converters build a UnitToken from a location identifier.
 * They also build VerificationDetails whose money and intent depend on whether the buyer action is
 * Store or Charge. The list helpers share one rule for an incomplete challenge: its status is
 * PENDING and its type is not UNKNOWN_CHALLENGE_TYPE.
 */
package sqip.internal.verification

import sqip.BuyerAction
import sqip.Contact
import sqip.Money
import sqip.SquareIdentifier
import sqip.VerificationParameters
import sqip.internal.verification.create.InternalContact
import sqip.internal.verification.create.InternalMoney
import sqip.internal.verification.models.ConnectChallengeStatus
import sqip.internal.verification.models.ConnectChallengeType
import sqip.internal.verification.models.NuDataVerificationStatus
import sqip.internal.verification.models.VerificationDetails

/**
 * This when is an expression with no else, so it compiles only while LocationToken covers every
 * SquareIdentifier subtype; a new subtype needs a branch here.
 */
internal fun SquareIdentifier.convertToUniversalToken(): UnitToken {
  return when (this) {
    is SquareIdentifier.LocationToken -> UnitToken(this.tokenId)
  }
}

/**
 * Store sends no money, while Charge sends the converted amount. The intent goes out as the enum
 * constant's name string, for example "CHARGE".
 */
internal fun VerificationParameters.convertToDetails(): VerificationDetails {
  return when (this.action) {
    is BuyerAction.Store ->
      VerificationDetails(
          this.contact.toInternalContact(),
          null,
          VerificationDetails.Intent.STORE.name)
    is BuyerAction.Charge ->
      VerificationDetails(
          this.contact.toInternalContact(),
          this.action.money.toInternalMoney(),
          VerificationDetails.Intent.CHARGE.name)
  }
}

internal fun Contact.toInternalContact() = InternalContact(
    this.given_name,
    this.family_name,
    this.email,
    this.phone,
    this.address_lines,
    this.city,
    this.region,
    this.postal_code,
    this.country_code)

internal fun Money.toInternalMoney() = InternalMoney(this.amount, this.currencyCode)

internal fun List<VerificationChallenge>.containsIncompleteChallenge(): Boolean {
  return this.any { it.status == ConnectChallengeStatus.PENDING && it.type != ConnectChallengeType.UNKNOWN_CHALLENGE_TYPE }
}

/**
 * first throws NoSuchElementException when nothing matches, so call this only after
 * containsIncompleteChallenge returned true.
 */
internal fun List<VerificationChallenge>.findFirstIncompleteChallenge(): VerificationChallenge {
  return this.first { it.status == ConnectChallengeStatus.PENDING && it.type != ConnectChallengeType.UNKNOWN_CHALLENGE_TYPE }
}

/**
 * Counts by the nested nudata_verification status, not the challenge's own status; a challenge
 * without nudata_verification is never counted.
 */
internal fun List<VerificationChallenge>.countCompletedChallenges(): Int {
  return this.count { it.nudata_verification?.status == NuDataVerificationStatus.COMPLETED }
}
