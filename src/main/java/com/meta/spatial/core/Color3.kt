/*
 * RGB colour whose components keep any stored value but clamp to the unit range when read.
 */
package com.meta.spatial.core

class Color3(
    red: Float = 0.0f,
    green: Float = 0.0f,
    blue: Float = 0.0f,
) {
  // Components are stored as set and clamped to [0, 1] when read
  var red: Float = red
    get() = field.coerceIn(0.0f..1.0f)

  var green: Float = green
    get() = field.coerceIn(0.0f..1.0f)

  var blue: Float = blue
    get() = field.coerceIn(0.0f..1.0f)

  override fun equals(other: Any?): Boolean {
    // Uses the clamped getters, so colours stored as 2.0 and 1.0 are equal.
    return (other is Color3) && ((other).red == red && other.green == green && other.blue == blue)
  }

  /**
   * Sums the clamped components and scales by 65536, e.g. 0.5, 0.25, 0.25 gives 65536.
   */
  override fun hashCode(): Int {
    var result = red
    result += green
    result += blue
    result *= 1 shl 16

    return result.toInt()
  }
}
