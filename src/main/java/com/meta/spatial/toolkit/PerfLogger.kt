package com.meta.spatial.toolkit

import android.os.SystemClock

/**
 * A helper for quick timing of code execution.
 *
 * Timings are kept in a map keyed by the string given to [startTiming]; [endTiming] with the same
 * key records the end time.
 */
object PerfLogger {
  // Maps an id to its start/end time
  var timings: HashMap<String, Pair<Long, Long>> = HashMap()

  // Records the start time for the given id, resetting its end time.
  fun startTiming(beingTimed: String) {
    val start = SystemClock.elapsedRealtime()
    // An end time of 0 marks a timing not yet ended; restarting an id discards its previous end.
    timings[beingTimed] = Pair(start, 0)
  }

  // Records the end time for the given id, if it was started.
  fun endTiming(beingTimed: String) {
    var end = SystemClock.elapsedRealtime()
    // Ending an id never started is ignored. Elapsed time is second minus first, e.g. 1250 - 1000
    // = 250 ms.
    val timing = timings[beingTimed] ?: return
    timings[beingTimed] = Pair(timing.first, end)
  }
}
