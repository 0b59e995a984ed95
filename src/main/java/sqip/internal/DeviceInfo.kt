/*
 * Copies the device's manufacturer, model, OS release, SDK level, default locale as a language tag
 * and default time zone id into a DeviceInfoRequest. The locale and time zone are read again on
 * each call.
 */
package sqip.internal

import android.os.Build
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import sqip.internal.nonce.DeviceInfoRequest

/** Describes this device for the request's device profile. */
internal class DeviceInfo @Inject constructor() {
  fun captureDeviceInfo() = DeviceInfoRequest(
    manufacturer = Build.MANUFACTURER,
    model = Build.MODEL,
    os_version = Build.VERSION.RELEASE,
    sdk_int = Build.VERSION.SDK_INT,
    locale = Locale.getDefault().toLanguageTag(),
    time_zone = TimeZone.getDefault().id
  )
}
