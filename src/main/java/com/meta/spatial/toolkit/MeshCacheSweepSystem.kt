/*
 * Sweeps of unused meshes are put off by a set number of frames, then run through MeshManager.
 * scheduleSweep queues a copy of the candidate tokens under a lock. Each execute counts down the
 * waiting entries, takes out the ones that are due, sweeps them outside the lock, and asks for a
 * GC if anything was swept.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.NativeHandleCleaner

class MeshCacheSweepSystem(val meshManager: MeshManager) : SystemBase() {

  private data class PendingSweep(
      val tokens: Set<String>,
      var framesLeft: Int,
  )

  private val pending = ArrayList<PendingSweep>()
  private val pendingLock = Any()

  /**
   * An empty set is ignored. A negative wait is treated as 0. The set is copied, so later changes
   * by the caller have no effect on the queued sweep.
   */
  fun scheduleSweep(candidateTokens: Set<String>, framesToWait: Int = 2) {
    if (candidateTokens.isEmpty()) return
    val waitFrames = if (framesToWait < 0) 0 else framesToWait
    synchronized(pendingLock) {
      pending.add(PendingSweep(candidateTokens.toSet(), waitFrames))
    }
  }

  override fun execute() {
    val ready = ArrayList<PendingSweep>()
    synchronized(pendingLock) {
      val iterator = pending.iterator()
      while (iterator.hasNext()) {
        val entry = iterator.next()
        // With framesToWait 2, the first execute takes the count to 1, the second takes it to 0,
        // and the third runs the sweep. A wait of 0 sweeps on the next execute.
        if (entry.framesLeft <= 0) {
          ready.add(entry)
          iterator.remove()
        } else {
          entry.framesLeft -= 1
        }
      }
    }

    // The sweeps run after the lock is released, so scheduleSweep callers are not blocked while
    // meshes are swept.
    for (sweep in ready) {
      meshManager.sweepUnusedMeshes(sweep.tokens)
    }

    if (ready.isNotEmpty()) {
      NativeHandleCleaner.nudgeGc()
    }
  }

  /**
   * Any sweeps that are still waiting are dropped without being run.
   */
  override fun destroy() {
    synchronized(pendingLock) { pending.clear() }
    super.destroy()
  }
}
