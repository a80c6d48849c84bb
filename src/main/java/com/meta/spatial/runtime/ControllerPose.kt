package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Pose
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/**
 * Reports the tracked position and orientation of a controller in 3D space.
 */
@DoNotStrip
@SpatialSDKExperimentalAPI
data class ControllerPose(
  val pose: Pose,
  val flags: Int,
) {
  /**
   * A pose part counts only when both its valid and tracked bits are set; each bit sits at a
   * distinct power of two so they can be OR-ed.
   */
  companion object {
    // Bit flags describing which parts of [pose] are valid and tracked.
    const val LocationValidBit = 1 shl 0
    const val LocationTrackedBit = 1 shl 1
    const val OrientationValidBit = 1 shl 2
    const val OrientationTrackedBit = 1 shl 3

    /**
     * Both masks join location and orientation, so `(flags and ValidBits) == ValidBits` holds only
     * when both parts are valid.
     */
    const val ValidBits = LocationValidBit or OrientationValidBit
    const val TrackedBits = LocationTrackedBit or OrientationTrackedBit
  }
}
