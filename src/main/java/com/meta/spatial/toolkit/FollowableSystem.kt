/*
 * Each frame, moves every entity that has Followable and Transform toward a point offset from its
 * target's world transform, and turns it to face that target. execute measures the frame time and
 * passes only active followers whose target is non-null and has a Transform to updatePosition.
 * updatePosition works in world space, then converts the result into parent space when the
 * follower has a TransformParent. lastTime is kept between calls, so the first delta is measured
 * from when the system was constructed.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import kotlin.math.min
import kotlin.math.pow

public class FollowableSystem : SystemBase() {

  private var lastTime = System.currentTimeMillis()

  public override fun execute() {
    val time = System.currentTimeMillis()
    // The delta is in seconds and capped at 0.1, so a long stall gives one bounded step instead of
    // a large jump.
    val dt = min((time - lastTime) / 1000f, 0.1f)
    for (entity in Query.where { has(Followable.id, Transform.id) }.eval()) {
      val followableComp = entity.getComponent<Followable>()
      if (!followableComp.active) {
        followableComp.recycle()
        continue
      }
      if (followableComp.target == Entity.nullEntity()) {
        followableComp.recycle()
        continue
      }
      if (!followableComp.target.hasComponent<Transform>()) {
        followableComp.recycle()
        continue
      }
      updatePosition(entity, followableComp, dt)
    }
    lastTime = time
  }

  private fun updatePosition(followable: Entity, followableComp: Followable, dt: Float) {
    val t = getAbsoluteTransform(followable)
    val targetTransform = getAbsoluteTransform(followableComp.target)

    val targetPose = targetTransform.t

    // Direction from the followable towards the target
    val direction =
        Vector3(
                targetPose.x - t.t.x,
                targetPose.y - t.t.y,
                targetPose.z - t.t.z,
            )
            .normalize()

    val rotation =
        when (followableComp.type) {
          FollowableType.PIVOT_Y -> {
            // Either look rotation is combined with the offset's normalized rotation.
            Quaternion.lookRotationAroundY(direction) * followableComp.offset.q.normalize()
          }
          FollowableType.FACE -> {
            Quaternion.lookRotation(direction) * followableComp.offset.q.normalize()
          }
        }

    // Rotating the offset translation by the target's orientation keeps it fixed relative to the
    // target's facing; its elevation is then clamped to minAngle..maxAngle.
    val targetAxisOffsetFromFollowable = targetTransform.q.times(followableComp.offset.t)
    val offsetFromPivot =
        clampYAngle(
            targetAxisOffsetFromFollowable,
            followableComp.minAngle,
            followableComp.maxAngle,
        )
    val offset = targetTransform.t + offsetFromPivot
    val distance = t.t.distanceTo(offset)
    val tolerance = followableComp.tolerance
    var targetLocation = t.t
    // The follower moves only when it is outside tolerance. It then goes to the point tolerance
    // away from the goal, on its own side: distance 2 and tolerance 0.5 give offset + (t −
    // offset)·0.25.
    if (distance > tolerance) {
      // Calculate position directly at tolerance distance
      val deltaVec = offset - t.t
      val vector3 = -deltaVec
      targetLocation = offset + (vector3 * (tolerance / distance))
    }
    val newT = Pose(targetLocation, rotation)
    // The smoothing factor does not depend on frame rate. It is 0.15 at dt = 1/60 and 1 − 0.85² ≈
    // 0.28 at dt = 1/30.
    val speed = smoothOver(dt, .15f)

    val calculatedPose = t.lerp(newT, followableComp.speed * speed)

    // Check if entity has a transform parent so it correctly places it in parent space
    var outputTransform = calculatedPose
    if (followable.hasComponent<TransformParent>()) {
      val parent = followable.getComponent<TransformParent>()
      // The parent's inverse world transform turns the computed world pose into the parent's local
      // space.
      val parentTransform = getAbsoluteTransform(parent.entity).inverse()
      outputTransform = parentTransform * calculatedPose
      parent.recycle()
    }
    followable.setComponent(Transform(outputTransform))
    followableComp.recycle()
  }

  private fun smoothOver(dt: Float, convergenceFraction: Float): Float {
    val framesAt60FPS = dt / (1f / 60f)
    return 1.0f - (1.0f - convergenceFraction).pow(framesAt60FPS)
  }
}
