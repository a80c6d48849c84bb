/*
 * Helpers for Followable. resetFollowable rebases a follower's offset on where it currently sits
 * relative to its target. clampYAngle limits a vector's elevation angle.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

public fun resetFollowable(followable: Entity, isActive: Boolean = true) {
  val followableComp = followable.getComponent<Followable>()
  if (followableComp.target == Entity.nullEntity()) {
    followableComp.recycle()
    return
  }
  if (!followableComp.target.hasComponent<Transform>()) {
    followableComp.recycle()
    return
  }
  // This runs only after the target checks pass, so with an invalid target the active flag is left
  // unchanged.
  followableComp.active = isActive

  val t = getAbsoluteTransform(followable)
  val targetTransform = getAbsoluteTransform(followableComp.target).inverse()
  // The follower's current direction in the target's local frame becomes the new offset. It keeps
  // the old offset's length and rotation.
  val offset = (targetTransform * t).t.normalize() * followableComp.offset.t.length()
  followableComp.offset =
      Pose(
          clampYAngle(offset, followableComp.minAngle, followableComp.maxAngle),
          followableComp.offset.q)
  // The modified component is written back so that active and the new offset persist.
  followable.setComponent(followableComp)
  followableComp.recycle()
}

/**
 * Clamps the elevation angle asin(y/len) and keeps both the length and the XZ heading. For
 * example, (0,1,1) at 45° with max 30° becomes about (0, 0.707, 1.225).
 */
public fun clampYAngle(vector: Vector3, minAngleDegrees: Float, maxAngleDegrees: Float): Vector3 {
  val vLen = vector.length()
  // A zero vector has no angle, so it returns zero rather than dividing by zero.
  if (vLen == 0f) {
    return Vector3(0f, 0f, 0f)
  }
  val minAngleRadians = Math.toRadians(minAngleDegrees.toDouble()).toFloat()
  val maxAngleRadians = Math.toRadians(maxAngleDegrees.toDouble()).toFloat()
  val currentAngleRadians = asin(vector.y / vLen)

  val clampedAngle = max(minAngleRadians, min(maxAngleRadians, currentAngleRadians))

  val newY = vLen * sin(clampedAngle)
  val newVLen = vLen * cos(clampedAngle)
  val angleXZPlane = atan2(vector.z, vector.x)
  val newX = newVLen * cos(angleXZPlane)
  val newZ = newVLen * sin(angleXZPlane)
  return Vector3(newX, newY, newZ)
}
