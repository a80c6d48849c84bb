package com.meta.spatial.runtime

import com.meta.spatial.core.FrameTiming

/**
 * Phase-locks the render loop to the XR compositor's display grid.
 *
 * Two modes:
 * - FALLBACK: frame-callback / error-bank scheduling.
 * - LOCKED: ticks are scheduled against the compositor's display grid, either by a damped
 *   phase correction toward a target lead (PRE_SYNC) or at the midpoint between grid slots,
 *   offset by the estimated tick-to-commit duration (WAITFRAME_MIDPOINT).
 *
 * Unlocks after UNLOCK_ON_INVALID_FRAMES frames of missing or stale OpenXR timing and
 * re-locks after LOCK_ON_VALID_FRAMES frames of fresh timing.
 */
internal class FramePhasePll(
    targetLeadUs: Long = DEFAULT_TARGET_LEAD_US,
    damping: Float = DEFAULT_DAMPING,
    maxSlewUs: Long = DEFAULT_MAX_SLEW_US,
    lockedScheduleMode: LockedScheduleMode = DEFAULT_LOCKED_SCHEDULE_MODE,
    enabled: Boolean = true,
) {
  enum class Mode {
    FALLBACK,
    LOCKED,
  }

  enum class LockedScheduleMode {
    PRE_SYNC,
    WAITFRAME_MIDPOINT,
  }

  data class BeginResult(val shouldTick: Boolean, val mode: Mode, val modeChanged: Boolean)

  data class ScheduleResult(
      val delayNs: Long,
      val realizedLeadNs: Long,
      val correctionNs: Long,
      val smoothedCommitNs: Long,
      val skippedFrames: Int,
      val missedDeadline: Boolean,
      val nextGridLeadNs: Long = 0L,
      val targetTickNs: Long = 0L,
      val targetGridNs: Long = 0L,
      val estimatedTickToCommitNs: Long = 0L,
  )

  var targetLeadUs: Long = targetLeadUs
  var damping: Float = damping
  var maxSlewUs: Long = maxSlewUs
  var lockedScheduleMode: LockedScheduleMode = lockedScheduleMode
  var enabled: Boolean = enabled

  var mode: Mode = Mode.FALLBACK
    private set

  private var errorMs = 0f
  private var lastFrameTimeNanos = 0L
  private var validStreak = 0
  private var invalidStreak = 0
  private var nextTickTargetNs = 0L
  private var timingUsable = false
  private var smoothedCommitNs = 0L
  private var tickToCommitDurationWindowIndex = 0
  private var tickToCommitDurationSampleCount = 0
  private var estimatedTickToCommitNs = DEFAULT_MINIMUM_TICK_DURATION_US * 1_000L
  private var lastSeenPredictedNs = -1L
  private var staleStreak = 0

  private val tickToCommitDurationWindowNs = LongArray(TICK_TO_COMMIT_DURATION_WINDOW_FRAMES)
  private val tickToCommitDurationSortBufferNs = LongArray(TICK_TO_COMMIT_DURATION_WINDOW_FRAMES)

  fun reset() {
    lastFrameTimeNanos = 0
    errorMs = 0f
    validStreak = 0
    invalidStreak = 0
    nextTickTargetNs = 0L
    smoothedCommitNs = 0L
    tickToCommitDurationWindowIndex = 0
    tickToCommitDurationSampleCount = 0
    estimatedTickToCommitNs = DEFAULT_MINIMUM_TICK_DURATION_US * 1_000L
    lastSeenPredictedNs = -1L
    staleStreak = 0
    timingUsable = false
    mode = Mode.FALLBACK
  }

  /**
   * Frame-callback error bank for FALLBACK mode: ticks once at least (almost) a full frame
   * period has accumulated. Skipped entirely in LOCKED mode, where shouldTick is always true.
   */
  fun beginFrame(
      frameTimeNanos: Long,
      frameRate: Float,
      timing: FrameTiming,
      nowNs: Long,
  ): BeginResult {
    // A non-positive frame rate falls back to 90 Hz.
    val framePeriodMs = 1000f / effectiveRate(frameRate)
    val prev = mode
    timingUsable = evaluateTiming(timing)
    updateMode(timingUsable, nowNs)
    val curr = mode
    val modeChanged = curr != prev

    // LOCKED leaves the error bank untouched; unlocking clears it anyway.
    if (curr == Mode.LOCKED) {
      // No error bank in LOCKED mode
      return BeginResult(true, curr, modeChanged)
    }

    val shouldTick: Boolean
    if (lastFrameTimeNanos != 0L) {
      errorMs += (frameTimeNanos - lastFrameTimeNanos) / 1_000_000f
    } else {
      // in order to start directly with the animation frame
      errorMs = framePeriodMs
    }
    lastFrameTimeNanos = frameTimeNanos
    // The 1% tolerance lets slightly early callbacks tick. At 90 Hz, 11.0 ms of accumulated error
    // is enough against an 11.11 ms period.
    if (errorMs >= framePeriodMs * 0.99f) {
      shouldTick = true
      // The remainder is carried so the ticks keep their phase.
      errorMs %= framePeriodMs
    } else {
      shouldTick = false
    }
    return BeginResult(shouldTick, curr, modeChanged)
  }

  private fun evaluateTiming(timing: FrameTiming): Boolean {
    // Invalid timing clears stale tracking, so the first valid frame afterwards starts with a
    // fresh streak.
    if (!timing.isValid()) {
      staleStreak = 0
      lastSeenPredictedNs = -1L
      return false
    }
    // A repeated predicted display time counts as stale. Timing becomes unusable on the 8th
    // consecutive repeat after a new value.
    if (timing.predictedDisplayTimeNs == lastSeenPredictedNs) {
      staleStreak++
    } else {
      staleStreak = 0
      lastSeenPredictedNs = timing.predictedDisplayTimeNs
    }
    return staleStreak < STALE_FRAMES
  }

  private fun updateMode(usable: Boolean, nowNs: Long) {
    if (!enabled) {
      if (mode == Mode.LOCKED) {
        mode = Mode.FALLBACK
        lastFrameTimeNanos = 0
        errorMs = 0f
      }
      // Disabling also drops the valid streak, so re-enabling needs another 5 fresh frames before
      // locking.
      validStreak = 0
      return
    }

    if (usable) {
      invalidStreak = 0
      validStreak++
      if (mode == Mode.FALLBACK && validStreak >= LOCK_ON_VALID_FRAMES) {
        mode = Mode.LOCKED
        // Starts the locked schedule from now rather than from a target left over from fallback.
        nextTickTargetNs = nowNs
      }
    } else {
      validStreak = 0
      invalidStreak++
      if (mode == Mode.LOCKED && invalidStreak >= UNLOCK_ON_INVALID_FRAMES) {
        mode = Mode.FALLBACK
        // A zero last frame time makes the next fallback beginFrame tick at once.
        lastFrameTimeNanos = 0
        errorMs = 0f
      }
    }
  }

  /**
   * Schedules the next tick after a frame commit. [commitEndNs] is when the commit finished;
   * [tickToCommitDurationNs] feeds the tick-to-commit duration estimate.
   *
   * Without usable timing the tick target simply advances by one frame period. Otherwise
   * the target is placed relative to the predicted display grid according to
   * [lockedScheduleMode].
   */
  fun endFrame(
      commitEndNs: Long,
      commitDurationNs: Long,
      frameRate: Float,
      timing: FrameTiming,
      nowNs: Long,
      tickToCommitDurationNs: Long = commitDurationNs,
  ): ScheduleResult {
    // At least 1 ns so the later % and / never see zero.
    val periodNs = (1_000_000_000f / effectiveRate(frameRate)).toLong().coerceAtLeast(1L)

    // Zero marks an unset target, so scheduling starts from now.
    if (nextTickTargetNs == 0L) {
      nextTickTargetNs = nowNs
    }

    if (!timingUsable) {
      // Timing not usable: advance by one period, no error correction, no grid snap.
      nextTickTargetNs += periodNs
      val skipped = catchUp(periodNs, nowNs)

      return ScheduleResult(
          (nextTickTargetNs - nowNs).coerceAtLeast(0L),
          0L,
          0L,
          smoothedCommitNs,
          skipped, false, 0L, nextTickTargetNs, 0L, estimatedTickToCommitNs)
    }

    // Distance from the commit end to the next predicted display grid slot, and the same
    // distance folded to within half a grid, so a commit just past a slot reads as negative.
    val distanceFromCommitToNextGrid =
        distanceForwardToGrid(timing.predictedDisplayTimeNs, commitEndNs, periodNs)
    val halfGridNs = periodNs / 2L
    // Folds the distance into (-half, half]. Example: period 11.11 ms and distance 10 ms gives
    // -1.11 ms, meaning the commit ended 1.11 ms after a slot.
    val distanceFromCommitToNextGridSigned =
        if (distanceFromCommitToNextGrid > halfGridNs) {
          distanceFromCommitToNextGrid - periodNs
        } else {
          distanceFromCommitToNextGrid
        }
    // Exponential average with weight 0.1, seeded by the first sample. Example: 4 ms smoothed and
    // a 6 ms sample give 4.2 ms.
    smoothedCommitNs =
        if (smoothedCommitNs == 0L) {
          commitDurationNs
        } else {
          (smoothedCommitNs * (1f - COMMIT_SMOOTHING) + commitDurationNs * COMMIT_SMOOTHING)
              .toLong()
        }
    recordTickToCommitDuration(tickToCommitDurationNs)

    if (lockedScheduleMode == LockedScheduleMode.WAITFRAME_MIDPOINT) {
      return schedulePostSyncMidpoint(
          periodNs,
          timing,
          nowNs,
          distanceFromCommitToNextGridSigned,
          distanceFromCommitToNextGrid,
      )
    }

    val clampedDamping = damping.coerceIn(0f, 1f)
    // Capped at half a grid because the signed distance it is compared with never exceeds that.
    val targetLeadNs = (targetLeadUs * 1_000L).coerceIn(0L, halfGridNs)
    val maxSlewNs = (maxSlewUs * 1_000L).coerceAtLeast(0L)
    val error = distanceFromCommitToNextGridSigned - targetLeadNs
    // Example: distance 3 ms and lead 0.9 ms give error 2.1 ms, and damping 0.25 gives 0.525 ms,
    // inside the 2 ms slew. A positive correction lengthens the interval so the commit slides
    // later.
    val rawCorrection = (clampedDamping * error).toLong()
    val correctionNs = rawCorrection.coerceIn(-maxSlewNs, maxSlewNs)

    val nominalGridNs = periodNs + correctionNs
    // Keeps one interval between 0.5 and 1.5 periods whatever the correction.
    val gridNs =
        nominalGridNs.coerceIn((periodNs * MIN_INTERVAL_FRACTION).toLong(), (periodNs * MAX_INTERVAL_FRACTION).toLong())

    nextTickTargetNs += gridNs
    val skipped = catchUp(periodNs, nowNs)
    // A commit that landed just after a grid slot counts as a missed deadline.
    val missed = distanceFromCommitToNextGridSigned < 0L
    val delayNs = (nextTickTargetNs - nowNs).coerceAtLeast(0L)
    return ScheduleResult(
        delayNs,
        distanceFromCommitToNextGridSigned,
        correctionNs,
        smoothedCommitNs,
        skipped, missed, distanceFromCommitToNextGrid, nextTickTargetNs, 0L, estimatedTickToCommitNs)
  }

  /**
   * Targets the next tick so that, with the estimated tick-to-commit duration, the commit
   * lands at the midpoint between grid slots. The grid is taken from xrWaitFrame's return
   * timing when available, otherwise from the predicted display time.
   */
  private fun schedulePostSyncMidpoint(
      gridNs: Long,
      timing: FrameTiming,
      nowNs: Long,
      distanceFromCommitToNextGridSigned: Long,
      distanceFromCommitToNextGrid: Long,
  ): ScheduleResult {
    val effectiveGridNs =
        if (timing.hasWaitFrameReturnTiming) {
          timing.waitFrameReturnPeriodNs
        } else {
          gridNs
        }
    val displayTimeNs =
        if (timing.hasWaitFrameReturnTiming) {
          timing.waitFrameReturnTimeNs
        } else {
          timing.predictedDisplayTimeNs
        }
    val halfGridNs = effectiveGridNs / 2L
    // The estimate is clamped to [0, half grid], so the offset also stays in that range. Example
    // at 90 Hz: grid 11_111_111, half 5_555_555, estimate 2_000_000 gives offset 3_555_555, so the
    // tick starts that far past a slot and the commit should land near the midpoint.
    val targetOffsetFromGridNs =
        halfGridNs - estimatedTickToCommitNs.coerceIn(0L, halfGridNs)
    val previousTarget = nextTickTargetNs
    var targetGridNs = nextGridAfter(nowNs - targetOffsetFromGridNs, displayTimeNs, effectiveGridNs)
    // nextGridAfter is only guaranteed to be past nowNs minus the offset. Stepping whole grids
    // keeps the target tick strictly after nowNs.
    while (targetGridNs + targetOffsetFromGridNs <= nowNs) {
      targetGridNs += effectiveGridNs
    }
    nextTickTargetNs = targetGridNs + targetOffsetFromGridNs
    val skipped = skippedFramesBetween(previousTarget, nextTickTargetNs, effectiveGridNs)

    val delayNs = (nextTickTargetNs - nowNs).coerceAtLeast(0L)
    return ScheduleResult(
        delayNs,
        distanceFromCommitToNextGridSigned,
        0L,
        smoothedCommitNs,
        skipped, false, distanceFromCommitToNextGrid, nextTickTargetNs, targetGridNs, estimatedTickToCommitNs)
  }

  private fun recordTickToCommitDuration(tickToCommitDurationNs: Long) {
    // Non-positive durations are dropped and leave the estimate unchanged.
    if (tickToCommitDurationNs <= 0L) return
    tickToCommitDurationWindowNs[tickToCommitDurationWindowIndex] = tickToCommitDurationNs
    tickToCommitDurationWindowIndex =
        (tickToCommitDurationWindowIndex + 1) % TICK_TO_COMMIT_DURATION_WINDOW_FRAMES
    tickToCommitDurationSampleCount =
        (tickToCommitDurationSampleCount + 1).coerceAtMost(TICK_TO_COMMIT_DURATION_WINDOW_FRAMES)
    // Fewer than 10 samples keeps the 2 ms default rather than a percentile taken from too little
    // data.
    if (tickToCommitDurationSampleCount < MIN_TICK_TO_COMMIT_DURATION_SAMPLES) {
      estimatedTickToCommitNs = DEFAULT_MINIMUM_TICK_DURATION_US * 1_000L
      return
    }

    // Until the window wraps, the filled slots are exactly indices 0 until the sample count. The
    // copy is sorted so the ring keeps insertion order and nothing is allocated per frame.
    for (i in 0 until tickToCommitDurationSampleCount) {
      tickToCommitDurationSortBufferNs[i] = tickToCommitDurationWindowNs[i]
    }
    tickToCommitDurationSortBufferNs.sort(0, tickToCommitDurationSampleCount)
    // Picks the 90th-percentile sample. With 90 samples the index is 89 * 90 / 100 = 80; with 10
    // samples it is 8.
    val idx =
        ((tickToCommitDurationSampleCount - 1) * TICK_TO_COMMIT_DURATION_PERCENTILE / 100)
            .coerceIn(0, tickToCommitDurationSampleCount - 1)
    estimatedTickToCommitNs = tickToCommitDurationSortBufferNs[idx]
  }

  private fun skippedFramesBetween(
      previousTargetNs: Long,
      nextTargetNs: Long,
      gridNs: Long,
  ): Int {
    if (previousTargetNs <= 0L || nextTargetNs <= previousTargetNs) return 0
    return ((nextTargetNs - previousTargetNs) / gridNs - 1L)
        .coerceAtLeast(0L)
        .coerceAtMost(Int.MAX_VALUE.toLong())
        .toInt()
  }

  /**
   * Advances nextTickTargetNs one grid slot at a time until it is past [nowNs], at most
   * MAX_CATCHUP_FRAMES times; if it is still not past, retargets to one grid after [nowNs].
   * Returns how many grid slots were advanced.
   */
  private fun catchUp(gridNs: Long, nowNs: Long): Int {
    var count = 0
    // Bounded at 16 steps so a long stall cannot loop for long. Past that, the target jumps to one
    // grid after nowNs.
    while (nextTickTargetNs <= nowNs && count < MAX_CATCHUP_FRAMES) {
      nextTickTargetNs += gridNs
      count++
    }
    if (nextTickTargetNs <= nowNs) {
      nextTickTargetNs = nowNs + gridNs
    }
    return count
  }

  private fun distanceForwardToGrid(gridPhaseNs: Long, timeNs: Long, periodNs: Long): Long {
    // Kotlin's % keeps the dividend's sign, so a negative remainder is shifted up by one period
    // and the result always lies in [0, periodNs). Example: phase 100, time 250, period 100 gives
    // -50, which becomes 50.
    var distance = (gridPhaseNs - timeNs) % periodNs
    if (distance < 0) distance += periodNs
    return distance
  }

  private fun nextGridAfter(timeNs: Long, gridPhaseNs: Long, periodNs: Long): Long {
    var distance = (gridPhaseNs - timeNs) % periodNs
    // Using <= means a time exactly on a slot yields the following slot, so the result is always
    // strictly after timeNs, in (timeNs, timeNs + periodNs].
    if (distance <= 0L) distance += periodNs
    return timeNs + distance
  }

  private fun effectiveRate(frameRate: Float): Float =
      if (frameRate > 0f) frameRate else DEFAULT_FRAME_RATE

  companion object {
    const val DEFAULT_TARGET_LEAD_US = 900L

    const val DEFAULT_DAMPING = 0.25f
    const val DEFAULT_MAX_SLEW_US = 2000L

    const val DEFAULT_FRAME_RATE = 90f

    const val STALE_FRAMES = 8

    const val LOCK_ON_VALID_FRAMES = 5

    const val UNLOCK_ON_INVALID_FRAMES = 3

    const val MIN_INTERVAL_FRACTION = 0.5f

    const val MAX_INTERVAL_FRACTION = 1.5f

    const val MAX_CATCHUP_FRAMES = 16

    val DEFAULT_LOCKED_SCHEDULE_MODE = LockedScheduleMode.WAITFRAME_MIDPOINT
    const val TICK_TO_COMMIT_DURATION_WINDOW_FRAMES = 90 // 1s @ 90Hz
    const val TICK_TO_COMMIT_DURATION_PERCENTILE = 90
    const val MIN_TICK_TO_COMMIT_DURATION_SAMPLES = 10
    const val DEFAULT_MINIMUM_TICK_DURATION_US = 2_000L // 2ms minimum tick-to-commit duration
    const val COMMIT_SMOOTHING = 0.1f
  }
}
