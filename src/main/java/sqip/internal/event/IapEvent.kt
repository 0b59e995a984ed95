/*
 * Defines the events that EventLogger records. EventLogger names each record after the event's
 * simple class name and writes a data class's properties as the record's values.
 */
package sqip.internal.event

/** The events that the library records and uploads; each carries the values its caller passes. */
internal sealed class IapEvent {

  sealed class BuyerVerification : IapEvent() {
    data class BuyerVerificationStarted(
      val action: String,
      val amount: Int,
      val currency: Int?,
      val locationId: String?,
      val missingContactFields: String
    ) : BuyerVerification()

    /**
     * Success, Error and Cancel are the end events that Host.awaitUploads counts by simple class
     * name, so renaming them breaks that wait.
     */
    data class BuyerVerificationSuccess(val challengedUser: Boolean, val durationMs: Long) : BuyerVerification()

    data class BuyerVerificationError(val code: String, val message: String, val durationMs: Long) : BuyerVerification()

    data class BuyerVerificationCancel(val durationMs: Long) : BuyerVerification()

    data class BuyerVerificationChallengePending(val completedChallenges: Int, val totalChallenges: Int) : BuyerVerification()

    data class NuDataChallengeCompleted(val transactionStatus: String) : BuyerVerification()

    data class NuDataAuthenticationRequestCompleted(val transactionStatus: String) : BuyerVerification()

    /**
     * The logger's Moshi leaves a null errorDescription out of the values, as EventLoggerTest's
     * expected JSON shows.
     */
    data class NuDataError(val errorCode: String, val errorDescription: String?) : BuyerVerification()
  }

  sealed class CardEntry : IapEvent() {
    /**
     * This is an object, so EventLogger logs it with empty values instead of serializing it.
     */
    object ConfigurationChange : CardEntry()
  }
}
