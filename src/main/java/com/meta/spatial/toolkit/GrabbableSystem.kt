package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import kotlin.math.atan2

/**
 * Lets controllers pick up entities that carry an enabled [Grabbable].
 *
 * Pressing a trigger or squeeze while a controller's ray hits such an entity grabs it: the entity
 * then follows the ray at the distance where it was hit, keeping the offset between the hit point
 * and its origin, until the button is released. While held, [Grabbable.isGrabbed] is true, its
 * height stays between [Grabbable.minHeight] and [Grabbable.maxHeight], and it turns towards the
 * viewer: fully for [GrabbableType.FACE], about Y only for [GrabbableType.PIVOT_Y], keeping the
 * turn it had against that facing when it was grabbed.
 */
class GrabbableSystem : SystemBase() {

  /** The grab held by each controller entity. */
  private val grabs = HashMap<Entity, GrabInfo>()

  override fun execute() {
    for (controllerEntity in Query.where { has(Controller.id, Transform.id) }.eval()) {
      val controller = controllerEntity.getComponent<Controller>()
      val held = controller.isActive && (controller.buttonState and GRAB_BUTTONS) != 0
      val grab = grabs[controllerEntity]
      if (grab != null) {
        val grabbable = grab.grabbedEntity.tryGetComponent<Grabbable>()
        if (!held || grabbable == null || !grabbable.enabled) {
          release(controllerEntity, grab)
        } else {
          move(grab, grabbable, getAbsoluteTransform(controllerEntity))
        }
      } else if (held && (controller.changedButtons and controller.buttonState and GRAB_BUTTONS) != 0) {
        // Only a press made this frame starts a grab, so sweeping a held button over an entity
        // doesn't pick it up.
        tryGrab(controllerEntity, getAbsoluteTransform(controllerEntity))
      }
    }
  }

  private fun tryGrab(controllerEntity: Entity, controllerPose: Pose) {
    val origin = controllerPose.t
    val forward = controllerPose.forward().normalize()
    val hit = getScene().lineSegmentIntersect(origin, origin + forward * MAX_GRAB_DISTANCE) ?: return
    val entity = hit.entity ?: return
    val grabbable = entity.tryGetComponent<Grabbable>() ?: return
    // One controller at a time holds an entity.
    if (!grabbable.enabled || grabs.values.any { it.grabbedEntity == entity }) return

    val entityPose = getAbsoluteTransform(entity)
    val facing = facingRotation(grabbable.type, entityPose.t)
    // The entity's own turn against the facing rotation, as an angle about Y.
    val relativeForward = facing.inverse() * (entityPose.q * Vector3(0f, 0f, 1f))
    grabs[controllerEntity] =
        GrabInfo(
            grabbedEntity = entity,
            grabbedDistance = hit.distance,
            grabbedLocalOffset = controllerPose.q.inverse() * (entityPose.t - hit.point),
            grabbedFacing = atan2(relativeForward.x, relativeForward.z),
        )
    grabbable.isGrabbed = true
    entity.setComponent(grabbable)
  }

  private fun move(grab: GrabInfo, grabbable: Grabbable, controllerPose: Pose) {
    val forward = controllerPose.forward().normalize()
    var position =
        controllerPose.t + forward * grab.grabbedDistance + controllerPose.q * grab.grabbedLocalOffset
    if (grabbable.minHeight <= grabbable.maxHeight) {
      position = position.setY(position.y.coerceIn(grabbable.minHeight, grabbable.maxHeight))
    }
    val rotation =
        facingRotation(grabbable.type, position) *
            Quaternion.fromAxisAngleRadians(Vector3.Up, grab.grabbedFacing)
    var pose = Pose(position, rotation)
    // The pose is world space; a parented entity gets it relative to its parent.
    val entity = grab.grabbedEntity
    if (entity.hasComponent<TransformParent>()) {
      val parent = entity.getComponent<TransformParent>().entity
      pose = getAbsoluteTransform(parent).inverse() * pose
    }
    entity.setComponent(Transform(pose))
  }

  private fun release(controllerEntity: Entity, grab: GrabInfo) {
    grabs.remove(controllerEntity)
    val grabbable = grab.grabbedEntity.tryGetComponent<Grabbable>() ?: return
    grabbable.isGrabbed = false
    grab.grabbedEntity.setComponent(grabbable)
  }

  /** The rotation that turns an entity at [position] towards the viewer. */
  private fun facingRotation(type: GrabbableType, position: Vector3): Quaternion {
    val toViewer = getScene().getViewerPose().t - position
    return when (type) {
      GrabbableType.FACE -> Quaternion.lookRotation(toViewer)
      GrabbableType.PIVOT_Y -> Quaternion.lookRotationAroundY(toViewer)
    }
  }

  private companion object {
    const val MAX_GRAB_DISTANCE = 20f
    val GRAB_BUTTONS =
        ButtonBits.ButtonTriggerL or
            ButtonBits.ButtonTriggerR or
            ButtonBits.ButtonSqueezeL or
            ButtonBits.ButtonSqueezeR
  }
}
