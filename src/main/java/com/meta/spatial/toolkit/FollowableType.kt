/*
 * Chooses lookRotation (FACE) or lookRotationAroundY (PIVOT_Y) in FollowableSystem.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public enum class FollowableType {
  FACE,
  PIVOT_Y,
}
