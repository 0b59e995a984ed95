package sqip

/** Holds the calling app's application id, sent with every verification request. */
object InAppPaymentsSdk {
  private var squareApplicationId = ""

  fun setSquareApplicationId(squareApplicationId: String) {
    this.squareApplicationId = squareApplicationId
  }

  fun getSquareApplicationId(): String = squareApplicationId
}
