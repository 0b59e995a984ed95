package sqip.internal.verification

/** The steps of a verification, saved across recreation so that the flow resumes where it was. */
internal enum class BuyerVerificationState {
  INITIAL_STATE,
  STARTED_CREATE_VERIFICATION,
  FINISHED_CREATE_VERIFICATION,
  STARTED_UPDATE_VERIFICATION,
  FINISHED_UPDATE_VERIFICATION,
  COMPLETED_NUDATA,
  FAILED_NUDATA,
  FAILED_FLOW
}
