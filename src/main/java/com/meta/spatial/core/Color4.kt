/*
 * An RGBA color whose channels keep any assigned value but always read back clamped to 0..1.
 * Equality and hashing use the clamped reads, so Color4(2f) equals Color4(1f).
 */
package com.meta.spatial.core

open class Color4(red: Float = 0f, green: Float = 0f, blue: Float = 0f, alpha: Float = 1f) {
  open var red = red
    get() = field.coerceIn(0f..1f)

  open var green = green
    get() = field.coerceIn(0f..1f)

  open var blue = blue
    get() = field.coerceIn(0f..1f)

  open var alpha = alpha
    get() = field.coerceIn(0f..1f)

  override fun equals(other: Any?): Boolean =
      other is Color4 &&
          other.red == red &&
          other.green == green &&
          other.blue == blue &&
          other.alpha == alpha

  /**
   * Summing the clamped channels keeps equal colors hashing alike; for example, (1,0,0,1) gives 2
   * × 65536 = 131072.
   */
  override fun hashCode(): Int = ((red + green + blue + alpha) * 65536).toInt()

  fun copy(): Color4 = Color4(red, green, blue, alpha)
}
