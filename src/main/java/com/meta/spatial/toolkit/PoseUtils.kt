package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.Vector3

/**
 * Computes the Pose `child` relative to the absolute (world-space) pose of the entity `parent`.
 */
public fun getRelativePose(parent: Entity, child: Pose): Pose {
  return getRelativePose(getAbsoluteTransform(parent), child)
}

/**
 * Computes the Pose `child` expressed in the local coordinate frame described by `parent`.
 */
public fun getRelativePose(parent: Pose, child: Pose): Pose {
  // Equivalent to parent.inverse() * child, written out component by component.
  val inverse = parent.inverse()
  // The -x, -y, -z terms below are the conjugate of inverse.q, which undoes the rotation only when
  // the quaternion is unit length.
  val x = inverse.q.x
  val y = inverse.q.y
  val z = inverse.q.z
  val w = inverse.q.w
  val x2 = child.t.x
  val y2 = child.t.y
  val z2 = child.t.z
  // These four values form the quaternion product inverse.q * (child.t, 0); multiplying by the
  // conjugate below rotates child.t by inverse.q.
  val tx = w * x2 + y * z2 - z * y2
  val ty = w * y2 + z * x2 - x * z2
  val tz = w * z2 + x * y2 - y * x2
  val tw = -x * x2 - y * y2 - z * z2
    return Pose(
        Vector3(
            tx * w + tw * -x + ty * -z - tz * -y + inverse.t.x,
            ty * w + tw * -y + tz * -x - tx * -z + inverse.t.y,
            tz * w + tw * -z + tx * -y - ty * -x + inverse.t.z,
        ),
        Quaternion(
            -x * child.q.x - y * child.q.y - z * child.q.z + w * child.q.w,
            x * child.q.w + y * child.q.z - z * child.q.y + w * child.q.x,
            -x * child.q.z + y * child.q.w + z * child.q.x + w * child.q.y,
            x * child.q.y - y * child.q.x + z * child.q.w + w * child.q.z,
        ),
    )
}

/**
 * Computes the relative Pose that transforms a Pose (position or rotation) from one local coordinate frame (described by
 * `parent`) to another (described by `child`).
 */
public fun getRelativePose(parent: Entity, child: Entity): Pose {
  val parentPose = getAbsoluteTransform(parent)
  val childPose = getAbsoluteTransform(child)
  return getRelativePose(parentPose, childPose)
}

/**
 * Makes `child` a child of `parent`, setting its local Pose so that its world-space pose stays the same.
 */
public fun reparentChildInWorldCoordinates(parent: Entity, child: Entity) {
  // The relative pose must be read before TransformParent changes, since the child's absolute pose
  // comes from its current parent chain.
  val childInParentPose = getRelativePose(parent, child)
  child.setComponent(Transform(childInParentPose))
  child.setComponent(TransformParent(parent))
}

/**
 * Compose all parent poses to compute absolute poses. Applies the parent transforms without applying scale. If scale is needed,
 * use #getAbsoluteScaledTransform. getAbsoluteTransform returns Pose for an entity.
 */
public fun getAbsoluteTransform(entity: Entity): Pose {
  var entity = entity
  // The null entity has no transform, so the identity Pose is returned.
  if (entity == Entity.nullEntity()) {
    return Pose()
  }

  val transform = entity.getComponent<Transform>()
  // Each step prepends the parent pose, giving root * ... * parent * local; a TransformParent
  // pointing to the null entity ends the chain.
  while (entity.hasComponent<TransformParent>()) {
    entity = entity.getComponent<TransformParent>().entity
    if (entity == Entity.nullEntity()) {
      break
    }
    val parentPose = entity.getComponent<Transform>().transform
    val childPose = transform.transform
    // parentPose * childPose, written out component by component.
    val x = parentPose.q.x
    val y = parentPose.q.y
    val z = parentPose.q.z
    val w = parentPose.q.w
    val x2 = childPose.t.x
    val y2 = childPose.t.y
    val z2 = childPose.t.z
    val tx = w * x2 + y * z2 - z * y2
    val ty = w * y2 + z * x2 - x * z2
    val tz = w * z2 + x * y2 - y * x2
    val tw = -x * x2 - y * y2 - z * z2
    transform.transform =
        Pose(
            Vector3(
                tx * w + tw * -x + ty * -z - tz * -y + parentPose.t.x,
                ty * w + tw * -y + tz * -x - tx * -z + parentPose.t.y,
                tz * w + tw * -z + tx * -y - ty * -x + parentPose.t.z,
            ),
            Quaternion(
                -x * childPose.q.x - y * childPose.q.y - z * childPose.q.z + w * childPose.q.w,
                x * childPose.q.w + y * childPose.q.z - z * childPose.q.y + w * childPose.q.x,
                -x * childPose.q.z + y * childPose.q.w + z * childPose.q.x + w * childPose.q.y,
                x * childPose.q.y - y * childPose.q.x + z * childPose.q.w + w * childPose.q.z,
            ),
        )
  }
  return transform.transform
}

/**
 * Public API of getAbsoluteScaledTransform.
 *
 * Applies the scale hierarchy if it is enabled (TickTransformSystem.applyScale == true).
 */
public fun getAbsoluteScaledTransform(entity: Entity): Pair<Pose, Vector3> {
  return getAbsoluteScaledTransform(entity, isScaleHierarchyApplied())
}

public fun isScaleHierarchyApplied(): Boolean {
  val manager: SystemManager? = EntityContext.getSystemManager()
  val system = manager?.tryFindSystem(TickTransformSystem::class)
  // False when there is no system manager or TickTransformSystem is not found.
  return system?.applyScale == true
}

/**
 * Compose all parent poses to compute absolute poses and scales. getAbsoluteScaledTransform returns Pair<Pose, Vector3> Pose
 * for an entity and the world-space scale applied to that entity
 */
public fun getAbsoluteScaledTransform(entity: Entity, applyScale: Boolean): Pair<Pose, Vector3> {
  if (applyScale) {
    return composeScaledWorldTransform(entity)
  }

  // Without the scale hierarchy, only the entity's own Scale is returned, not its parents'.
  if (entity == Entity.nullEntity()) {
    return Pair(Pose(), Vector3(1f, 1f, 1f))
  }

  val scale = entity.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
  return Pair(getAbsoluteTransform(entity), scale)
}

private fun composeScaledWorldTransform(entity: Entity): Pair<Pose, Vector3> {
  var entity = entity

  if (entity == Entity.nullEntity()) {
    return Pair(Pose(), Vector3(1f, 1f, 1f))
  }

  // A missing Transform or Scale counts as the identity pose or unit scale.
  var finalTransform = entity.tryGetComponent<Transform>()?.transform ?: Pose()
  var finalScale = entity.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
  while (true) {
    val transformParentComponent = entity.tryGetComponent<TransformParent>()
    if (transformParentComponent == null) {
      break
    }

    val parentEntity = transformParentComponent.entity
    if (parentEntity == Entity.nullEntity()) {
      break
    }

    val parentTransform = parentEntity.tryGetComponent<Transform>()?.transform ?: Pose()
    val parentScale = parentEntity.tryGetComponent<Scale>()?.scale ?: Vector3(1f, 1f, 1f)
    // Parent scale stretches the child's local offset along the parent's axes before rotation.
    // Example: parent at origin, unrotated, scale (2,2,2); child at (1,0,0) ends at (2,0,0).
    val scaledLocalTransform =
        Vector3(
            parentScale.x * finalTransform.t.x,
            parentScale.y * finalTransform.t.y,
            parentScale.z * finalTransform.t.z,
        )
    finalTransform =
        Pose(
            parentTransform.t + parentTransform.q * scaledLocalTransform, parentTransform.q * finalTransform.q)
    // Scales multiply per axis and ignore any rotation between parent and child.
    finalScale =
        Vector3(
            parentScale.x * finalScale.x, parentScale.y * finalScale.y, parentScale.z * finalScale.z)
    entity = parentEntity
  }

  return Pair(finalTransform, finalScale)
}
