package com.meta.spatial.vr

import com.meta.spatial.core.Entity
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.Scene

/**
 * Each updateState call makes at most one real state change per controller.
 */
class InputStateMachine {
  private val hitState_ = HashMap<Entity, InputInfo>()
  var scene: Scene? = null

  fun updateState(
      intersection: HitInfo?,
      controllerEntity: Entity,
      buttons: Int,
      changed: Int,
      selectButtonsMask: Int
  ) {
    // Cache buttons
    val pressed = buttons and selectButtonsMask
    // Select buttons whose state changed in this update.
    val hit = changed and selectButtonsMask
    val isDown = pressed != 0
    // True when a select button was released. With mask 0b11, buttons 0b01 and changed 0b10, this
    // is true while isDown is also true.
    val wasTouched = (hit and pressed.inv()) != 0

    var done = false
    // setState returns true on a real change, so the loop ends after one transition and only
    // repeats on a same-state update.
    while (!done) {

      val state = getState(controllerEntity)
      when (state) {
        HitState.IDLE_UP -> { // idle, button up
          if (intersection != null) {
            scene?.onHoverStart(intersection.sceneObjectHandle, controllerEntity)
            done = setState(controllerEntity, intersection.sceneObjectHandle, HitState.HOVER)
          } else if (isDown) {
            done = setState(controllerEntity, HitState.IDLE_DOWN)
          } else {
            done = true // no state transition
          }
        }
        HitState.IDLE_DOWN -> { // idle, button down
          if (intersection != null) {
            scene?.onHoverStart(intersection.sceneObjectHandle, controllerEntity)
            done = setState(controllerEntity, intersection.sceneObjectHandle, HitState.HOVER_PRESSED)
          } else if (wasTouched) {
            done = setState(controllerEntity, HitState.IDLE_UP)
          } else {
            done = true // no state transition
          }
        }
        HitState.HOVER -> { // hover over collider, button up
          // getState has just created an entry if none existed, so this lookup finds one.
          val info = hitState_[controllerEntity] ?: throw IllegalArgumentException("Required value was null.")
          if (intersection == null) {
            scene?.onHoverStop(info.sceneObjectHandle, controllerEntity)
            done = setState(controllerEntity, 0, HitState.IDLE_UP)
          } else if (isDown) {
            done = setState(controllerEntity, HitState.PRESSED)
            scene?.onClickDown(intersection, controllerEntity)
          } else if (intersection.sceneObjectHandle != info.sceneObjectHandle) {
            // switched hit objects while hovering and no mouse down event, switch hover
            scene?.onHoverStop(info.sceneObjectHandle, controllerEntity)
            scene?.onHoverStart(intersection.sceneObjectHandle, controllerEntity)
            // The state stays HOVER, so setState returns false and the loop runs HOVER again with
            // the new handle, which then ends in the no-change branch.
            done = setState(
                controllerEntity,
                intersection.sceneObjectHandle,
                HitState.HOVER
            ) // go into the hover state with this new one
          } else {
            done = true // no state change
          }
        }
        HitState.HOVER_PRESSED -> { // hover over collider, button down
          val info = hitState_[controllerEntity] ?: throw IllegalArgumentException("Required value was null.")
          if (wasTouched) {
            done = setState(controllerEntity, HitState.HOVER)
          } else if (intersection == null) {
            // left the collider while the button is still held, go back to idle down
            scene?.onHoverStop(info.sceneObjectHandle, controllerEntity)
            done = setState(controllerEntity, HitState.IDLE_DOWN)
          } else {
            done = true // no state change
          }
        }
        HitState.PRESSED -> { // mouse down on a collider
          val info = hitState_[controllerEntity] ?: throw IllegalArgumentException("Required value was null.")
          if (intersection == null) {
            scene?.onHoverStop(info.sceneObjectHandle, controllerEntity)
            done = setState(controllerEntity, HitState.HELD_OUTSIDE)
          } else if (wasTouched) {
            // A click needs the release while still over a collider; a release from HELD_OUTSIDE
            // goes to IDLE_UP without onClick.
            done = setState(controllerEntity, HitState.FIRE)
          } else {
            done = true // no state change
          }
        }
        HitState.HELD_OUTSIDE -> { // mouse down on a collider, but not hovering
          val info = hitState_[controllerEntity] ?: throw IllegalArgumentException("Required value was null.")
          if (wasTouched) {
            done = setState(controllerEntity, 0, HitState.IDLE_UP)
          } else if (intersection != null && intersection.sceneObjectHandle == info.sceneObjectHandle) {
            // mouse is now hovering over the object where postClickDown occurred
            done = setState(controllerEntity, HitState.PRESSED)
          } else {
            done = true // no state change
          }
        }
        HitState.FIRE -> { // fire the on click event
          if (intersection != null) {
            // onClick uses this call's intersection and is skipped when it is null.
            scene?.onClick(intersection, controllerEntity)
          }
          setState(controllerEntity, 0, HitState.IDLE_UP) // transition back to idle after the fire
          done = true // state transitioned forces done
        }
      }
    }
  }

  /**
   * New controllers start in IDLE_UP with handle 0; this class never removes entries.
   */
  private fun getState(controllerEntity: Entity): HitState {
    var o = hitState_[controllerEntity]
    if (o == null) {
      o = InputInfo(0, HitState.IDLE_UP)
      hitState_[controllerEntity] = o
    }
    return o.state
  }

  private fun setState(controllerEntity: Entity, state: HitState): Boolean {
    var o = hitState_[controllerEntity]
    if (o == null) {
      o = InputInfo(0, HitState.IDLE_UP)
      hitState_[controllerEntity] = o
    }
    val oldState = o.state
    o.state = state
    return oldState != state
  }

  private fun setState(controllerEntity: Entity, sceneObjectHandle: Long, state: HitState): Boolean {
    var o = hitState_[controllerEntity]
    if (o == null) {
      o = InputInfo(0, HitState.IDLE_UP)
      hitState_[controllerEntity] = o
    }
    val oldState = o.state
    o.state = state
    o.sceneObjectHandle = sceneObjectHandle
    return oldState != state
  }
}
