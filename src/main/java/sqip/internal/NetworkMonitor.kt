/*
 * Reports whether the active network is connected, asking ConnectivityManager on each read; having
 * no active network counts as not connected.
 */
package sqip.internal

import android.content.Context
import android.net.ConnectivityManager
import javax.inject.Inject

internal class NetworkMonitor @Inject constructor(private val context: Context) {
  @Suppress("DEPRECATION")
  val isConnected: Boolean
    get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
      .activeNetworkInfo?.isConnected == true
}
