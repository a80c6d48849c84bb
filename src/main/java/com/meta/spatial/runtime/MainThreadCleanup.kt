package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Utility for scheduling cleanup operations on the main thread.
 */
object MainThreadCleanup {
  private const val TAG = "MainThreadCleanup"
  private val mainHandler: Handler = Handler(Looper.getMainLooper())

  /**
   * Schedules a cleanup operation to run on the main thread.
   *
   * @param obj The object being cleaned up (for error logging)
   * @param cleanup The actual cleanup operation
   */
  fun <T : Any> scheduleCleanup(obj: T, cleanup: (T) -> Unit) {
    // Name and hash are read now so the error log can identify the object without calling into it
    // again.
    val className = obj::class.simpleName ?: "Unknown"
    val identityHash = System.identityHashCode(obj)

    // Always runs later from the main looper, even when called on the main thread.
    mainHandler.post {
      try {
        cleanup(obj)
      } catch (e: Exception) {
        Log.e(TAG, "Cleanup failed for $className@$identityHash: ${e.message}", e)
      }
    }
  }
}
