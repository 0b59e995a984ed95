package sqip.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Lets one start with a tag run at a time for each app: the tag is held from [install] until the
 * calling activity comes back to the foreground or is destroyed.
 */
internal object SqipActivityDebouncer {
  private val started = mutableSetOf<Pair<Application, String>>()

  fun install(activity: Activity, tag: String): Boolean {
    val application = activity.application
    val key = application to tag
    if (!started.add(key)) return false
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityResumed(resumed: Activity) = release(resumed)
      override fun onActivityDestroyed(destroyed: Activity) = release(destroyed)

      private fun release(other: Activity) {
        if (other !== activity) return
        started.remove(key)
        application.unregisterActivityLifecycleCallbacks(this)
      }

      override fun onActivityCreated(created: Activity, savedInstanceState: Bundle?) = Unit
      override fun onActivityStarted(started: Activity) = Unit
      override fun onActivityPaused(paused: Activity) = Unit
      override fun onActivityStopped(stopped: Activity) = Unit
      override fun onActivitySaveInstanceState(saved: Activity, outState: Bundle) = Unit
    })
    return true
  }
}
