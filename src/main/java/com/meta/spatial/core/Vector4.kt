/*
 * Mutable four-component float vector that mirrors Vector3 without the cross product, angle and
 * min/max helpers. Arithmetic returns new instances and leaves the operands unchanged. setX
 * through setW mutate the receiver and return it for chaining. equals is exact per component, and
 * hashCode folds -0f into 0f.
 */
package com.meta.spatial.core

import kotlin.math.pow
import kotlin.math.sqrt

@DoNotStrip
open class Vector4(
    @get:DoNotStrip open var x: Float,
    @get:DoNotStrip open var y: Float,
    @get:DoNotStrip open var z: Float,
    @get:DoNotStrip open var w: Float
) {

  @DoNotStrip constructor(v: Float) : this(v, v, v, v)

  operator fun plus(v: Vector4): Vector4 = add(v)

  operator fun minus(v: Vector4): Vector4 = sub(v)

  operator fun times(v: Vector4): Vector4 = multiply(v)

  operator fun unaryMinus() = negate()

  operator fun times(v: Float): Vector4 = multiply(v)

  operator fun div(v: Float): Vector4 = divide(v)

  fun add(v: Vector4): Vector4 = Vector4(x + v.x, y + v.y, z + v.z, w + v.w)

  fun sub(v: Vector4): Vector4 = Vector4(x - v.x, y - v.y, z - v.z, w - v.w)

  fun multiply(v: Vector4) = Vector4(x * v.x, y * v.y, z * v.z, w * v.w)

  fun multiply(v: Float) = Vector4(x * v, y * v, z * v, w * v)

  fun divide(v: Float) = Vector4(x / v, y / v, z / v, w / v)

  fun dot(v: Vector4): Float = x * v.x + y * v.y + z * v.z + w * v.w

  fun negate() = Vector4(-x, -y, -z, -w)

  /**
   * w counts like the other components, so (0,0,0,1) has length 1.
   */
  fun length(): Float = sqrt(this.x * x + y * y + z * z + w * w)

  fun normalize(): Vector4 {
    val length = length()
    // A zero length returns the zero vector rather than NaN components from 0/0.
    return if (length == 0f) Vector4(0f, 0f, 0f, 0f)
    else Vector4(x / length, y / length, z / length, w / length)
  }

  fun setX(x: Float): Vector4 {
    this.x = x
    return this
  }

  fun setY(y: Float): Vector4 {
    this.y = y
    return this
  }

  fun setZ(z: Float): Vector4 {
    this.z = z
    return this
  }

  fun setW(w: Float): Vector4 {
    this.w = w
    return this
  }

  override fun toString() = "($x, $y, $z, $w)"

  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    if (other !is Vector4) {
      return false
    }
    return x == other.x && y == other.y && z == other.z && w == other.w
  }

  override fun hashCode(): Int {
    // Folding -0f into 0f keeps the hash consistent with equals, where -0f == 0f.
    var result = (if (x == 0f) 0f else x).hashCode()
    result = 31 * result + (if (y == 0f) 0f else y).hashCode()
    result = 31 * result + (if (z == 0f) 0f else z).hashCode()
    result = 31 * result + (if (w == 0f) 0f else w).hashCode()
    return result
  }

  operator fun component1(): Float {
    return x
  }

  operator fun component2(): Float {
    return y
  }

  operator fun component3(): Float {
    return z
  }

  operator fun component4(): Float {
    return w
  }

  fun copy(): Vector4 = Vector4(x, y, z, w)

  /**
   * ratio is unclamped: from (0,0,0,0) to (4,4,4,4), 0.5 gives (2,2,2,2), and ratios outside 0..1
   * extrapolate.
   */
  fun lerp(dest: Vector4, ratio: Float): Vector4 =
      Vector4(
          x + ratio * (dest.x - x),
          y + ratio * (dest.y - y),
          z + ratio * (dest.z - z),
          w + ratio * (dest.w - w))

  /**
   * Euclidean distance over all four components: (0,0,0,0) to (1,1,1,1) is sqrt(4) = 2.
   */
  fun distanceTo(v: Vector4): Float =
      sqrt(
          (v.x - x).pow(2.0f) +
              (v.y - y).pow(2.0f) +
              (v.z - z).pow(2.0f) +
              (v.w - w).pow(2.0f))
}
