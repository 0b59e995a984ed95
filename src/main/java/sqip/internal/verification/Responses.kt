/*
 * Declares the JSON shapes of the server's verification replies, their challenges and error lists,
 * and reads VerificationParameters back from a parcel. Enum fields are matched by constant name.
 */
package sqip.internal.verification

import android.os.Parcel
import com.squareup.moshi.JsonClass
import sqip.SquareIdentifier.LocationToken
import sqip.VerificationParameters
import sqip.internal.verification.models.ConnectChallengeError
import sqip.internal.verification.models.ConnectChallengeStatus
import sqip.internal.verification.models.ConnectChallengeType
import sqip.internal.verification.models.ConnectErrorCodes
import sqip.internal.verification.models.NuDataVerificationStatus
import sqip.internal.verification.models.VerificationStatus

/**
 * Both the create and the update services return this type; challenges and errors may be absent.
 */
@JsonClass(generateAdapter = true)
internal data class VerifyBuyerSuccessResponse(
  val token: String,
  val status: VerificationStatus,
  val challenges: List<VerificationChallenge>?,
  val errors: List<ConnectErrorCodes>?
)

@Suppress("PropertyName")
@JsonClass(generateAdapter = true)
data class VerificationChallenge(
  val type: ConnectChallengeType,
  val status: ConnectChallengeStatus,
  val error: ConnectChallengeError?,
  val nudata_verification: NuDataVerification?
)

@Suppress("PropertyName")
@JsonClass(generateAdapter = true)
data class NuDataVerification(
  val status: NuDataVerificationStatus,
  val notification_url: String?
)

@JsonClass(generateAdapter = true)
data class UnitToken(
  val token: String,
  val type: String = "LOCATION"
)

@JsonClass(generateAdapter = true)
internal data class ConnectErrorResponse(val errors: List<ConnectErrorCodes>)

/** Reads what [VerifyBuyerParametersParcelable.writeToParcel] writes, in the same order. */
internal fun Parcel.readVerifyBuyerParams() = VerificationParameters(
  readString()!!,
  BuyerActionParceler.create(this),
  LocationToken(readString()!!),
  ContactParceler.create(this)
)
