package sqip.internal

/** Either a success value or an error, never both. */
class Result<S, E> private constructor(
  val successValue: S?,
  val error: E?
) {
  val isSuccess: Boolean get() = error == null

  companion object {
    fun <S, E> newSuccess(successValue: S): Result<S, E> = Result(successValue, null)
    fun <S, E> newError(error: E): Result<S, E> = Result(null, error)
  }
}
