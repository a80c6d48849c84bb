package com.meta.spatial.vr

import android.graphics.Color
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.isdk.IsdkSystem
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.PlayerBodyAttachmentSystem
import com.meta.spatial.toolkit.SupportsLocomotion
import com.meta.spatial.toolkit.Transform

/**
 * LocomotionSystem allows the user to move within the scene, either by rotating the view or by
 * teleporting to different locations.
 *
 * Control is mapped to the thumbsticks and sticks will behave as follows:
 *
 * Pushing either stick forward draws an arc, launched at kPointerVelocity units/sec from the hand,
 * that shows the teleport target. When released, the player is teleported to that target.
 *
 * Pushing a stick left or right rotates the view by -/+ 45 degrees.
 */
class LocomotionSystem(
    public val locomotionControls: LocomotionControls = LocomotionControls.Right,
    public val canCallbacksConsumeLeftRightInput: Boolean =
        true // this prevents the Left or Right input consumed by other input handling
    // from being processed by the system if true
    ) : SystemBase() {

  var locomoteState = LocomoteState.None
  var cursor: SceneObject? = null
  var cursorMesh: SceneMesh? = null
  val warpSound: Lazy<SceneAudioAsset> = lazy {
    SceneAudioAsset.loadLocalFile("data/common/audio/teleport.ogg")
  }
  private val controllerInputResultMap = mutableMapOf<Entity, Boolean>()

  fun areControllersInUse(): Boolean {
    return locomoteState != LocomoteState.None && locomoteState != LocomoteState.Disabled
  }

  // Records whether the input of a hand was consumed elsewhere; such input blocks locomotion
  // from that hand.
  fun getControllerInputResult(entity: Entity): Boolean {
    return controllerInputResultMap[entity] ?: false
  }

  fun setControllerInputResult(entity: Entity, value: Boolean) {
    controllerInputResultMap[entity] = value
  }

  /**
   * Right hand is evaluated first; when it reports activity this frame, the left hand is not
   * evaluated at all. Every path ends by clearing the consumed-input flags, so a flag set by other
   * handlers lasts only one frame.
   */
  override fun execute() {
    if (
        (locomotionControls == LocomotionControls.LeftAndRight ||
            locomotionControls == LocomotionControls.Right) &&
            evalHandState(LocomotionControls.Right)
    ) {
      resetControllerInputResult()
      return
    }

    if (
        (locomotionControls == LocomotionControls.LeftAndRight ||
            locomotionControls == LocomotionControls.Left) &&
            evalHandState(LocomotionControls.Left)
    ) {
      resetControllerInputResult()
      return
    }

    resetControllerInputResult()
  }

  // This function gets called each frame for the controlled hands and runs through a state tree
  // and active states to control locomotion.
  private fun evalHandState(locoControlCheck: LocomotionControls): Boolean {
    // Returns false without a body attachment system or local avatar body, so no locomotion
    // happens until both exist.
    val bodyAttachmentSystem = systemManager.tryFindSystem<PlayerBodyAttachmentSystem>()

    val localPlayerAvatarBody =
        bodyAttachmentSystem?.tryGetLocalPlayerAvatarBody() ?: return false

    val hand =
        if (locoControlCheck == LocomotionControls.Right) localPlayerAvatarBody.rightHand
        else localPlayerAvatarBody.leftHand
    // The hand entity is read before the body is recycled; the body must not be used after this.
    localPlayerAvatarBody.recycle()

    if (hand != Entity.nullEntity()) {
      // Only the idle state reads new input. Disabled, or a move owned by the other hand, falls
      // through to false.
      if (locomoteState == LocomoteState.None) {
        val controller = tryReadController(hand) ?: return false

        // Consumed input always blocks forward moves, whatever canCallbacksConsumeLeftRightInput
        // says. Only rotation honours that flag.
        val isLeftMove =
            locoControlCheck == LocomotionControls.Left &&
                controller.isPressed(ButtonBits.ButtonThumbLU) &&
                !getControllerInputResult(hand)
        val isRightMove =
            locoControlCheck == LocomotionControls.Right &&
                controller.isPressed(ButtonBits.ButtonThumbRU) &&
                !getControllerInputResult(hand)
        val isLeftRight = canRotate(hand) && isLeftRightButtonPressed(locoControlCheck, controller)

        controller.recycle()

        // When forward and sideways are both pressed, moving wins over rotating.
        if (isLeftMove) {
          setState(LocomoteState.MovingLeftHand)
          return true
        } else if (isRightMove) {
          setState(LocomoteState.MovingRightHand)
          return true
        } else if (isLeftRight) {
          setState(LocomoteState.Rotating)
          return true
        }
      } else if (
          (locomoteState == LocomoteState.MovingRightHand &&
              locoControlCheck == LocomotionControls.Right) ||
              (locomoteState == LocomoteState.MovingLeftHand &&
                  locoControlCheck == LocomotionControls.Left)
      ) {
        return moveState(hand)
      } else if (locomoteState == LocomoteState.Rotating) {
        return rotatingState(hand, locoControlCheck)
      }
    }
    return false
  }

  // Prevent multiple input actions from the same hand from conflicting such as
  // dragging a cube and attempting to locomote.
  private fun canRotate(hand: Entity): Boolean {
    // Input consumed by another handler blocks rotation only while
    // canCallbacksConsumeLeftRightInput is true.
    return !getControllerInputResult(hand) || !canCallbacksConsumeLeftRightInput
  }

  private fun isLeftRightButtonPressed(
      locoControlCheck: LocomotionControls,
      controller: Controller
  ): Boolean {
    return (locoControlCheck == LocomotionControls.Right &&
        controller.isPressed(ButtonBits.ButtonThumbRR or ButtonBits.ButtonThumbRL)) ||
        (locoControlCheck == LocomotionControls.Left &&
            controller.isPressed(ButtonBits.ButtonThumbLR or ButtonBits.ButtonThumbLL))
  }

  // Used to keep track of which hands have been accessed via input for dragging vs locomotion
  private fun resetControllerInputResult() {
    // Writing to a key that already exists does not change the map's structure, so updating values
    // inside this iteration does not break the iterator.
    val iter = controllerInputResultMap.entries.iterator()
    while (iter.hasNext()) {
      val item = iter.next()
      val key = item.key
      val value = item.value
      if (value == true) {
        // Entries are kept and set to false rather than removed.
        controllerInputResultMap[key] = false
      }
    }
  }

  private fun setState(newState: LocomoteState) {
    locomoteState = newState
  }

  // Rotate buttonThumbRL -45 rotation degrees, buttonThumbRR +45 degrees
  // Left hand is the same but by left thumb
  // Vertical axis rotation is incremental rather than absolute
  private fun rotatingState(hand: Entity, consideredLocoControls: LocomotionControls): Boolean {
    val controller = tryReadController(hand) ?: return false

    // Rotation fires on release, not on press. Until then this returns false, so the other hand is
    // still evaluated. If both directions are released in one frame, left wins.
    val isLeftDown =
        (consideredLocoControls == LocomotionControls.Right &&
            controller.isReleased(ButtonBits.ButtonThumbRL)) ||
            (consideredLocoControls == LocomotionControls.Left &&
                controller.isReleased(ButtonBits.ButtonThumbLL))
    val isRightDown =
        (consideredLocoControls == LocomotionControls.Right &&
            controller.isReleased(ButtonBits.ButtonThumbRR)) ||
            (consideredLocoControls == LocomotionControls.Left &&
                controller.isReleased(ButtonBits.ButtonThumbLR))

    controller.recycle()

    var degrees = 0f
    if (isLeftDown) {
      degrees = -45f
    } else if (isRightDown) {
      degrees = 45f
    }

    if (degrees == 0f) {
      // Not clicked yet
      return false
    }

    // Adds the turn to the current view yaw. For example, two right flicks give +90 degrees.
    getScene()?.updateViewOrigin(0f, degrees)
    setState(LocomoteState.None)
    return true
  }

  // Upon pushing the thumbstick forward, draw a locomotion path towards the hit point,
  // upon release, teleport to the hit point.
  private fun moveState(hand: Entity): Boolean {
    val controller = tryReadController(hand) ?: return false
    // Both thumb-up bits are tested, so either stick held forward keeps the arc alive.
    val isDown = controller.isDown(ButtonBits.ButtonThumbRU or ButtonBits.ButtonThumbLU)

    val transform = hand.getComponent<Transform>()
    val handTransform = transform.transform

    // Local offset from the hand at which the arc starts, rotated and moved into world space.
    val localOffset = Vector3(0.0f, 0.0f, 0.0f)
    // This is the quaternion product q * v * conj(q) plus the hand translation t. Since
    // localOffset is (0,0,0), every product is zero and rotatedVec equals t.
    val handPos =
        Vector3(
            handTransform.q.w * localOffset.x +
                handTransform.q.y * localOffset.z -
                handTransform.q.z * localOffset.y,
            handTransform.q.w * localOffset.y +
                handTransform.q.z * localOffset.x -
                handTransform.q.x * localOffset.z,
            handTransform.q.w * localOffset.z +
                handTransform.q.x * localOffset.y -
                handTransform.q.y * localOffset.x,
        )
    val handPosW =
        -handTransform.q.x * localOffset.x -
            handTransform.q.y * localOffset.y -
            handTransform.q.z * localOffset.z
    val rotatedVec =
        Vector3(
            handPos.x * handTransform.q.w +
                handPosW * -handTransform.q.x +
                handPos.y * -handTransform.q.z -
                handPos.z * -handTransform.q.y +
                handTransform.t.x,
            handPos.y * handTransform.q.w +
                handPosW * -handTransform.q.y +
                handPos.z * -handTransform.q.x -
                handPos.x * -handTransform.q.z +
                handTransform.t.y,
            handPos.z * handTransform.q.w +
                handPosW * -handTransform.q.z +
                handPos.x * -handTransform.q.y -
                handPos.y * -handTransform.q.x +
                handTransform.t.z,
        )
    val handRotation = handTransform.q

    // Cast out a line that intersects where the user is pointing
    val localPointerVector = Vector3(0f, 0f, kPointerVelocity)
    // Same rotation, without translation. With an identity hand rotation (w=1), the launch vector
    // stays (0,0,7.5).
    val pointerVector =
        Vector3(
            handRotation.w * localPointerVector.x +
                handRotation.y * localPointerVector.z -
                handRotation.z * localPointerVector.y,
            handRotation.w * localPointerVector.y +
                handRotation.z * localPointerVector.x -
                handRotation.x * localPointerVector.z,
            handRotation.w * localPointerVector.z +
                handRotation.x * localPointerVector.y -
                handRotation.y * localPointerVector.x,
        )
    val pointerVectorW =
        -handRotation.x * localPointerVector.x -
            handRotation.y * localPointerVector.y -
            handRotation.z * localPointerVector.z
    val rotatedPointerVec =
        Vector3(
            pointerVector.x * handRotation.w +
                pointerVectorW * -handRotation.x +
                pointerVector.y * -handRotation.z -
                pointerVector.z * -handRotation.y,
            pointerVector.y * handRotation.w +
                pointerVectorW * -handRotation.y +
                pointerVector.z * -handRotation.x -
                pointerVector.x * -handRotation.z,
            pointerVector.z * handRotation.w +
                pointerVectorW * -handRotation.z +
                pointerVector.x * -handRotation.y -
                pointerVector.y * -handRotation.x,
        )
    // The arc is only drawn visibly while the stick is held
    val arcColor =
        if (isDown) Color.valueOf(0.9f, 0.9f, 1.0f, 0.9f) else Color.valueOf(0f, 0f, 0f, 0f)
    // The arc falls under gravity of -9.8 along y.
    var hitInfo =
        getScene()?.rayArcIntersect(rotatedVec, rotatedPointerVec, Vector3(0f, -9.8f, 0f), 32, arcColor)

    val hitEntity = hitInfo?.entity
    // A hit counts only on entities with SupportsLocomotion whose normal has y > 0.707, about cos
    // 45°. For a unit normal, that means surfaces at most about 45° from horizontal.
    cursor =
        if (
            hitInfo != null &&
                hitEntity != null &&
                hitEntity.dataModel.hasKey(
                    hitEntity.id,
                    requireNotNull(EntityContext.getComponentManager())
                        .typeID(SupportsLocomotion::class)) &&
                hitInfo.normal.y > 0.707f
        ) {
          if (isDown) {
            // The mesh is created once and reused. The cursor object is recreated after each
            // teleport destroys it.
            if (cursorMesh == null) {
              cursorMesh = SceneMesh("data/common/locomotion_cursor.glb", "")
            }
            if (cursor == null) {
              cursor = SceneObject(getScene()!!, cursorMesh!!, "cursor")
            }
            cursor?.setIsVisible(true)
            // Lifted 0.005 so the cursor sits just above the hit surface.
            cursor?.setPosition(hitInfo.point.x, hitInfo.point.y + 0.005f, hitInfo.point.z)
          }
          cursor
        } else {
          cursor?.setIsVisible(false)
          // Clearing the hit means a release over an invalid target ends the move without
          // teleporting.
          hitInfo = null
          cursor
        }

    val isUpClicked = controller.isReleased(ButtonBits.ButtonThumbRU or ButtonBits.ButtonThumbLU)

    // Controller and transform are recycled only after the last button read.
    controller.recycle()
    transform.recycle()

    // On release, the cursor is always destroyed and the state returns to idle, even when no
    // teleport happens.
    if (isUpClicked) {
      hitInfo?.let {
        getScene()?.playSound(warpSound.value, 0.5f)
        getScene()?.setViewOrigin(it.point.x, it.point.y, it.point.z)
      }
      cursor?.destroy()
      cursor = null
      setState(LocomoteState.None)
      return true
    }

    // True while held, so the other hand is skipped. False when neither held nor released, and the
    // state stays on this hand.
    return isDown
  }

  // Enables or disables locomotion; disabling also removes the cursor
  fun enableLocomotion(enabled: Boolean) {
    // Enabling resets to idle from any state, including mid-move.
    if (enabled) {
      setState(LocomoteState.None)
    } else {
      cursor?.destroy()
      cursor = null
      // Disabled blocks all input, because only the idle state starts a move or rotation.
      setState(LocomoteState.Disabled)
    }
  }

  private fun tryReadController(hand: Entity): Controller? {
    // Checks presence first, so a hand without a Controller yields null without an exception.
    if (
        !hand.dataModel.hasKey(hand.id, requireNotNull(EntityContext.getComponentManager()).typeID(Controller::class))
    ) {
      return null
    }

    @Suppress("USELESS_CAST")
    return try { hand.getComponent<Controller>() as Controller? } catch (e: GetComponentException) {
      Log.w(TAG, "Skipping locomotion: Controller for hand ${hand.id} is partially populated", e)
      null
    }
  }

  override fun getDependencies(): SystemDependencies =
      SystemDependencies(
          mutableSetOf(SystemDependencyConfig(IsdkSystem::class, false)),
          mutableSetOf(SystemDependencyConfig(InputSystem::class, false)))

  companion object {
    private const val TAG = "LocomotionSystem"
    // Launch speed of the teleport arc, along the hand's local +z axis.
    private const val kPointerVelocity = 7.5f
  }
}
