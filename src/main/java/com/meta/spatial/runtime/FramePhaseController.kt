/*
 * Runs a frame loop that ticks and commits the scene once per frame. Frames arrive from
 * Choreographer until the PLL reports LOCKED, and from a main-thread Handler while it stays
 * LOCKED. start resets the PLL and schedules the first frame. Each onFrame asks the PLL whether to
 * tick, then runs onSceneTick followed by commit, and while locked passes the commit timings back
 * to get the delay for the next post. The running and scheduled flags are shared by start, stop,
 * scheduleNext and onFrame.
 */
package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.TraceUtils

/**
 * Frame phase controller.
 *
 * Runs scene ticks and commits from Choreographer frames while the [FramePhasePll] is not locked.
 * Once it locks, the next frame is posted to the main-thread handler with the delay the PLL
 * computes, and the PLL state is published as trace counters.
 */
class FramePhaseController(private val callbacks: Callbacks) {
  interface Callbacks {
    val frameTiming: FrameTiming
    val confirmedFrameRate: Float
    val isPhaseSyncSupported: Boolean

    /** Called when the PLL decides that this frame should tick the scene. */
    fun onSceneTick()

    /** Called right after [onSceneTick] to commit the frame. */
    fun commit()

    /** Requests the next frame from Choreographer; used while the PLL is not locked. */
    fun postChoreographerFrame()

    fun removeChoreographerFrame()

    /** Returns false to stop the frame loop before this frame runs. */
    fun shouldContinueFrameLoop(): Boolean

    /** Returns true to schedule another frame after this one. */
    fun shouldRearmFrameLoop(): Boolean
  }

  companion object {
    /**
     * Read only as the initial value of appEnabled, so changing it affects controllers created
     * afterward, not existing ones.
     */
    @JvmField var enabledByDefault: Boolean = true
    @JvmField
    internal var lockedScheduleModeByDefault: FramePhasePll.LockedScheduleMode =
        FramePhasePll.LockedScheduleMode.WAITFRAME_MIDPOINT

    private const val NANOS_PER_MILLI: Long = 1_000_000

    private const val COUNTER_MODE = "FramePhase.locked"
    private const val COUNTER_TARGET_LEAD_US = "FramePhase.targetLeadUs"
    private const val COUNTER_CORRECTION_US = "FramePhase.correctionUs"
    private const val COUNTER_COMMIT_US = "FramePhase.commitUs"
    private const val COUNTER_REALIZED_LEAD_US = "FramePhase.realizedLeadUs"
    private const val COUNTER_SKIPPED_FRAMES = "FramePhase.skippedFrames"
    private const val COUNTER_ESTIMATED_TICK_TO_COMMIT_US = "FramePhase.estimatedTickToCommitUs"
    private const val COUNTER_TARGET_COMMIT_OFFSET_US = "FramePhase.targetCommitOffsetUs"
    private const val COUNTER_LOCKED_SCHEDULE_MODE = "FramePhase.lockedScheduleMode"
    private const val COUNTER_MISSED_DEADLINE = "FramePhase.missedDeadline"
  }

  /**
   * The schedule mode is fixed from the companion default at construction; lockedScheduleMode can
   * change it later.
   */
  private val pll = FramePhasePll(lockedScheduleMode = lockedScheduleModeByDefault)
  /**
   * An async handler's messages are not held back by sync barriers on the main looper.
   */
  private val handler = Handler.createAsync(Looper.getMainLooper())

  private var running = false
  /**
   * Set when a frame is posted and cleared at the top of onFrame, so scheduleNext never leaves
   * more than one frame pending.
   */
  private var scheduled = false
  /**
   * Cached by start; false before the first start, so enabling earlier leaves the PLL disabled
   * until start runs.
   */
  private var phaseSyncSupported = false
  /**
   * The handler path has no vsync timestamp, so the frame is stamped with the current monotonic
   * time instead.
   */
  private val handlerRunnable = Runnable { onFrame(System.nanoTime()) }

  private var appEnabled: Boolean = enabledByDefault

  var enabled: Boolean
    get() = appEnabled
    set(value) {
      appEnabled = value
      // The PLL runs only when the app wants it and the device reported phase-sync support at the
      // last start.
      pll.enabled = value && phaseSyncSupported
    }

  var targetLeadUs: Long
    get() = pll.targetLeadUs
    set(value) {
      pll.targetLeadUs = value
    }

  var maxSlewUs: Long
    get() = pll.maxSlewUs
    set(value) {
      pll.maxSlewUs = value
    }

  var damping: Float
    get() = pll.damping
    set(value) {
      pll.damping = value
    }

  internal var lockedScheduleMode: FramePhasePll.LockedScheduleMode
    get() = pll.lockedScheduleMode
    set(value) {
      pll.lockedScheduleMode = value
    }

  fun start() {
    // Repeated calls do nothing, so the PLL is not reset mid-loop.
    if (running) return
    running = true
    phaseSyncSupported = callbacks.isPhaseSyncSupported
    pll.reset()
    pll.enabled = appEnabled && phaseSyncSupported
    // Zero delay means an immediate handler post if locked; otherwise Choreographer is used and
    // the delay plays no part.
    scheduleNext(0)
  }

  fun stop() {
    running = false
    scheduled = false
    // A pending frame could sit on either path, so both are cancelled.
    handler.removeCallbacks(handlerRunnable)
    callbacks.removeChoreographerFrame()
  }

  private fun scheduleNext(delayMs: Long) {
    if (scheduled) {
      return
    }
    scheduled = true
    // The path is chosen from the PLL mode at the moment of scheduling, not when the frame later
    // runs.
    if (pll.mode == FramePhasePll.Mode.LOCKED) {
      if (delayMs <= 0) {
        handler.post(handlerRunnable)
      } else {
        handler.postDelayed(handlerRunnable, delayMs)
      }
    } else {
      callbacks.postChoreographerFrame()
    }
  }

  fun onFrame(frameTimeNanos: Long) {
    // Cleared before any early return so a later start or scheduleNext can post again.
    scheduled = false
    if (!running) return

    if (!callbacks.shouldContinueFrameLoop()) {
      // Ends the loop without rearming; start must be called to resume.
      running = false
      return
    }

    val frameTiming = callbacks.frameTiming
    val confirmedFrameRate = callbacks.confirmedFrameRate
    val frame = pll.beginFrame(frameTimeNanos, confirmedFrameRate, frameTiming, System.nanoTime())
    if (frame.modeChanged) {
      TraceUtils.setCounter(COUNTER_MODE, if (frame.mode == FramePhasePll.Mode.LOCKED) 1L else 0L)
    }

    var delayMs = 0L
    if (frame.shouldTick) {
      val sceneTickStartNs = System.nanoTime()
      callbacks.onSceneTick()
      val commitStartNs = System.nanoTime()
      callbacks.commit()
      val commitEndNs = System.nanoTime()
      // Spans tick plus commit, whereas the duration passed second to endFrame covers only commit.
      val commitNs = commitEndNs - sceneTickStartNs

      if (frame.mode == FramePhasePll.Mode.LOCKED) {
        // The delay is computed only in LOCKED mode; otherwise delayMs stays 0 and the next frame
        // goes through Choreographer.
        pll.endFrame(commitEndNs, commitEndNs - commitStartNs, confirmedFrameRate, frameTiming, System.nanoTime(), commitNs).let { endFrame ->
          delayMs = delayNsToHandlerDelayMs(endFrame.delayNs)
          val scheduleMode = lockedScheduleMode
          TraceUtils.setCounter(COUNTER_LOCKED_SCHEDULE_MODE, scheduleMode.ordinal.toLong())
          // Integer division truncates toward zero, so -1500 ns reports as -1 us.
          TraceUtils.setCounter(COUNTER_REALIZED_LEAD_US, endFrame.realizedLeadNs / 1_000L)
          when (scheduleMode) {
            FramePhasePll.LockedScheduleMode.PRE_SYNC -> {
              TraceUtils.setCounter(COUNTER_TARGET_LEAD_US, pll.targetLeadUs)
              TraceUtils.setCounter(COUNTER_CORRECTION_US, endFrame.correctionNs / 1_000L)
            }
            FramePhasePll.LockedScheduleMode.WAITFRAME_MIDPOINT -> {
              // The commit's expected offset from the grid: a tick 2 ms after the grid plus 3 ms
              // estimated tick-to-commit reports 5000 us. A nonpositive grid reports 0.
              val midpointOffsetNs = if (endFrame.targetGridNs > 0L) {
                (endFrame.targetTickNs - endFrame.targetGridNs) + endFrame.estimatedTickToCommitNs
              } else {
                0L
              }
              TraceUtils.setCounter(COUNTER_ESTIMATED_TICK_TO_COMMIT_US, endFrame.estimatedTickToCommitNs / 1_000L)
              TraceUtils.setCounter(COUNTER_TARGET_COMMIT_OFFSET_US, midpointOffsetNs / 1_000L)
            }
          }
          TraceUtils.setCounter(COUNTER_COMMIT_US, endFrame.smoothedCommitNs / 1_000L)
          TraceUtils.setCounter(COUNTER_SKIPPED_FRAMES, endFrame.skippedFrames.toLong())
          TraceUtils.setCounter(COUNTER_MISSED_DEADLINE, if (endFrame.missedDeadline) 1L else 0L)
        }
      }
    }

    // A false answer stops the loop just as a false shouldContinueFrameLoop does, but only after
    // this frame has run.
    if (callbacks.shouldRearmFrameLoop()) {
      scheduleNext(delayMs)
    } else {
      running = false
    }
  }

  /** Rounds a nanosecond delay up to whole milliseconds for the handler. */
  private fun delayNsToHandlerDelayMs(delayNs: Long): Long {
    // Negative or zero delays mean the next frame is due now, so it is posted without delay.
    if (delayNs <= 0L) {
      return 0L
    }
    // Ceiling division: 1 ns and 1,000,000 ns both give 1 ms, and 1,000,001 ns gives 2 ms, so the
    // handler never fires early.
    return (delayNs - 1L) / NANOS_PER_MILLI + 1L
  }

}
