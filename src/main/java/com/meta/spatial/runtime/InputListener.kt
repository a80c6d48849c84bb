package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

/**
 * [InputListener] is used by [com.meta.spatial.runtime.SceneObject] to consume input events like clicks.
 */
interface InputListener {
  /** Called when a pointer stops dragging/interacting with a [com.meta.spatial.runtime.SceneObject]. */
  fun stopInput(receiver: SceneObject, sourceOfInput: Entity, downTime: Long): Unit {}

  /** Called when a pointer starts hovering a [com.meta.spatial.runtime.SceneObject]. */
  fun onHoverStart(receiver: SceneObject, sourceOfInput: Entity): Unit {}

  /** Called when a pointer stops hovering a [com.meta.spatial.runtime.SceneObject]. */
  fun onHoverStop(receiver: SceneObject, sourceOfInput: Entity): Unit {}

  /**
   * Called when a pointer moves while clicking (dragging) a [com.meta.spatial.runtime.SceneObject].
   *
   * Return true if the event is consumed.
   */
  fun onInput(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changed: Int,
      buttonState: Int,
      downTime: Long
  ): Boolean {
    // The default reports the event as not consumed. Every other callback here defaults to a
    // no-op, so an implementation overrides only the callbacks it needs.
    return false
  }

  /** Called when a pointer clicks (pushes) a [com.meta.spatial.runtime.SceneObject]. */
  fun onClickDown(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity): Unit {}

  /** Called on each pointer update coming from pointer source. */
  fun onPointerEvent(
      receiver: SceneObject,
      hitInfo: HitInfo,
      type: Int,
      sourceOfInput: Entity,
      scrollInfo: Vector2,
      semanticType: Int
  ): Unit {}

  /** Called when a pointer clicks a [com.meta.spatial.runtime.SceneObject]. */
  fun onClick(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
  ): Unit {}
}
