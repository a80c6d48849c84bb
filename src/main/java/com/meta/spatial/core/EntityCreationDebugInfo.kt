/*
 * Pairs an optional callstack with an elapsedRealtime creation time; formatTimeAlive renders the
 * age in seconds, so 1500 ms shows as 1.500s.
 */
package com.meta.spatial.core

import android.os.SystemClock

public data class EntityCreationDebugInfo(val callstack: String?, val creationTimeMs: Long) {
  public val timeAliveMs: Long
    get() = SystemClock.elapsedRealtime() - creationTimeMs

  public fun formatTimeAlive(): String {
    val seconds = timeAliveMs / 1000.0
    return String.format("%.3fs", seconds)
  }
}
