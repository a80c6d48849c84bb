package com.meta.spatial.vr

/**
 * FIRE lasts until the next updateState call, which emits onClick and returns to IDLE_UP.
 */
enum class HitState {
  IDLE_UP, // idle, no collider hit, button up
  IDLE_DOWN, // idle, no collider hit, button down
  HOVER, // hovering over a collider, button up
  HOVER_PRESSED, // hovering over a collider, button down
  PRESSED, // mouse down on a collider
  HELD_OUTSIDE, // mouse down on a collider, but not hovering
  FIRE // fire the on click event
}
