/*
 * Process-wide holder of a weak reference to the running AppSystemActivity, with typed getters and
 * helpers that run a callback on that activity's main thread.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.VrActivity
import java.lang.ref.WeakReference

object SpatialActivityManager {

  /** Weak reference to the running activity that extends [AppSystemActivity]. */
  var currentActivity: WeakReference<AppSystemActivity>? = null

  /**
   * Returns null when no activity is held; an activity of another type fails the cast.
   */
  inline fun <reified T : AppSystemActivity> getVrActivity(): T? = currentActivity?.get() as T?

  fun getAppSystemActivity(): AppSystemActivity = currentActivity?.get() as AppSystemActivity

  inline fun <reified T : AppSystemActivity> executeOnVrActivity(crossinline runnable: (T) -> Unit) {
    val activity = currentActivity?.get() as T
    (activity as VrActivity).runOnMainThread { runnable(activity) }
  }

  /**
   * Throws IllegalArgumentException when no activity is held, before anything is scheduled.
   */
  fun executeOnAppSystemActivity(runnable: (AppSystemActivity) -> Unit) {
    val activity = requireNotNull(currentActivity?.get())
    activity.runOnMainThread { runnable(activity) }
  }
}
