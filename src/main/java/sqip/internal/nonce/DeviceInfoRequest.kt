/*
 * Carries the device details sent as a create request's device_profile, with snake_case names.
 */
package sqip.internal.nonce

@Suppress("PropertyName")
internal data class DeviceInfoRequest(
  val manufacturer: String,
  val model: String,
  val os_version: String,
  val sdk_int: Int,
  val locale: String,
  val time_zone: String
)
