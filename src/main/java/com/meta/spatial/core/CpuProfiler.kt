package com.meta.spatial.core

import dalvik.annotation.optimization.CriticalNative
import dalvik.annotation.optimization.FastNative

/**
 * CPU Profiler for Spatial SDK
 *
 * Forwards frame and phase markers to native code while [nativeEnabled] is set.
 *
 * Usage:
 * ```
 * CpuProfiler.beginFrame()
 * CpuProfiler.markPhase("Update")
 * // ... do physics work ...
 * CpuProfiler.markPhase("Physics")
 * // ... do animation work ...
 * CpuProfiler.markPhase("Animation")
 * CpuProfiler.endFrame()
 * ```
 */
@DoNotStripNative
object CpuProfiler {

  @JvmField var nativeEnabled: Boolean = false

  // ════════════════════════════════════════════════════════════════════════════
  // Frame Lifecycle
  // ════════════════════════════════════════════════════════════════════════════

  /** Marks the start of a frame */
  fun beginFrame() {
    if (nativeEnabled) nativeBeginFrame()
  }

  /** Mark a phase within the frame */
  fun markPhase(name: String) {
    if (nativeEnabled) nativeMarkPhase(name)
  }

  fun markPhase(phaseId: Int) {
    if (nativeEnabled) nativeMarkPhaseById(phaseId)
  }

  /** Marks the end of a frame */
  fun endFrame() {
    if (nativeEnabled) nativeEndFrame()
  }

  // ════════════════════════════════════════════════════════════════════════════
  // Scoped Sections
  // ════════════════════════════════════════════════════════════════════════════

  /** Marks a named section, then runs [block] */
  inline fun <T> trace(sectionName: String, block: () -> T): T {
    // Only the start is marked. Nothing is emitted after block, and block runs whether or not
    // profiling is on.
    if (nativeEnabled) nativeMarkPhase(sectionName)
    val result = block()
    return result
  }

  // Phase IDs for marking by number
  const val PHASE_UPDATE = 0
  const val PHASE_RENDER = 1
  const val PHASE_PHYSICS = 2
  const val PHASE_AUDIO = 3
  const val PHASE_ANIMATION = 4
  const val PHASE_INPUT = 5
  const val PHASE_NETWORK = 6
  const val PHASE_SYSTEMS = 7

  inline fun <T> trace(phaseId: Int, block: () -> T): T {
    // Same as the named trace: one marker before block and none after.
    if (nativeEnabled) nativeMarkPhaseById(phaseId)
    val result = block()
    return result
  }

  // ════════════════════════════════════════════════════════════════════════════
  // Native External Functions - DON'T RENAME
  // ════════════════════════════════════════════════════════════════════════════

  @JvmStatic @CriticalNative
  external fun nativeBeginFrame()

  @JvmStatic @FastNative
  external fun nativeMarkPhase(name: String)

  @JvmStatic @CriticalNative
  external fun nativeMarkPhaseById(phaseId: Int)

  @JvmStatic @CriticalNative
  external fun nativeEndFrame()
}
