/*
 * It has one abstract method, so callers can pass a lambda.
 */
package sqip

fun interface Callback<T> {
  fun onResult(result: T)
}
