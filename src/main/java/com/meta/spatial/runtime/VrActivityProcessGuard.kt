/*
 * Tracks which activity holds a process-wide guard, keyed by the activity's identity hash. acquire
 * records a snapshot of the activity. If a different activity already holds the guard, acquire
 * throws VrActivityDuplicateException. If the same activity acquires again, the snapshot is simply
 * refreshed. release clears the holder only when the holder calls it; calls from other activities
 * are ignored.
 */
package com.meta.spatial.runtime

public object VrActivityProcessGuard {
  @Volatile private var active: VrActivityProcessContext? = null

  @Volatile private var activeIdentity: Int? = null

  @Synchronized
  public fun acquire(activity: android.app.Activity) {
    val identity = System.identityHashCode(activity)
    val current =
        VrActivityProcessContext(
            pid = android.os.Process.myPid(),
            activity = activity.javaClass.name,
            taskId = activity.taskId,
            isTaskRoot = activity.isTaskRoot,
            intentFlagsHex = "0x${activity.intent?.flags?.toString(16) ?: "0"}")

    val existing = active
    if (existing != null && activeIdentity != identity) {
      throw VrActivityDuplicateException(
          "Multiple VR activities in same process. existing=$existing current=$current")
    }

    active = current
    activeIdentity = identity
  }

  @Synchronized
  public fun release(activity: android.app.Activity) {
    if (active == null) {
      return
    }
    val identity = System.identityHashCode(activity)
    if (activeIdentity != identity) {
      return
    }
    active = null
    activeIdentity = null
  }
}
