package com.meta.spatial.core

data class FrameTiming(
    val predictedDisplayTimeNs: Long,
    val predictedDisplayPeriodNs: Long,
    val waitFrameReturnTimeNs: Long = 0,
    val waitFrameReturnPeriodNs: Long = 0
) {
  // Check if essential timing data is valid
  fun isValid(): Boolean {
    // Zero or negative values count as missing, and the zero defaults of the wait-frame fields
    // read as unavailable.
    return predictedDisplayTimeNs > 0 && predictedDisplayPeriodNs > 0
  }

  // Check if wait frame timing data is available
  val hasWaitFrameReturnTiming: Boolean
    get() = waitFrameReturnTimeNs > 0 && waitFrameReturnPeriodNs > 0
}
