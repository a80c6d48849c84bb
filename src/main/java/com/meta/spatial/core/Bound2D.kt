/*
 * Mutable min and max corners of a 2D bound, printed as "(min, max)".
 */
package com.meta.spatial.core

@DoNotStrip
data class Bound2D(var min: Vector2 = Vector2(0f, 0f), var max: Vector2 = Vector2(0f, 0f)) {
  override fun toString(): String {
    return "($min, $max)"
  }
}
