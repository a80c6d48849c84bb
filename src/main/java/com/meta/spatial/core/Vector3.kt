/*
 * Mutable three-component float vector. Arithmetic operators forward to the named methods, and
 * every arithmetic, geometric and min/max method returns a fresh Vector3, leaving both operands
 * unchanged. Only setX, setY and setZ change the receiver, and they return it so calls can chain.
 * equals compares components with float ==, and hashCode folds -0f into 0f so vectors that compare
 * equal also hash equally.
 */
package com.meta.spatial.core

import android.graphics.Color
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

@DoNotStrip
open class Vector3(
    @get:DoNotStrip open var x: Float,
    @get:DoNotStrip open var y: Float,
    @get:DoNotStrip open var z: Float
) {

  @DoNotStrip constructor(v: Float) : this(v, v, v)

  /**
   * Takes the Color's red, green and blue channels as x, y and z; alpha is not kept.
   */
  @DoNotStrip constructor(c: Color) : this(c.red(), c.green(), c.blue())

  operator fun plus(v: Vector3): Vector3 = add(v)

  operator fun minus(v: Vector3): Vector3 = sub(v)

  operator fun times(v: Vector3): Vector3 = multiply(v)

  operator fun unaryMinus() = negate()

  operator fun times(v: Float): Vector3 = multiply(v)

  operator fun div(v: Float): Vector3 = divide(v)

  fun add(v: Vector3): Vector3 = Vector3(this.x + v.x, this.y + v.y, this.z + v.z)

  fun sub(v: Vector3): Vector3 = Vector3(this.x - v.x, this.y - v.y, this.z - v.z)

  fun multiply(v: Vector3) = Vector3(this.x * v.x, this.y * v.y, this.z * v.z)

  fun multiply(v: Float) = Vector3(this.x * v, this.y * v, this.z * v)

  fun divide(v: Float) = Vector3(this.x / v, this.y / v, this.z / v)

  fun dot(v: Vector3): Float = this.x * v.x + this.y * v.y + this.z * v.z

  fun negate() = Vector3(-this.x, -this.y, -this.z)

  /**
   * Worked example: Right x Up = (0*0-0*1, 0*0-1*0, 1*1-0*0) = (0, 0, 1), which equals Forward.
   */
  fun cross(other: Vector3): Vector3 {
    val x = this.y * other.z - this.z * other.y
    val y = this.z * other.x - this.x * other.z
    val z = this.x * other.y - this.y * other.x
    return Vector3(x, y, z)
  }

  fun length(): Float = sqrt(this.x * this.x + this.y * this.y + this.z * this.z)

  fun normalize(): Vector3 {
    val length = length()
    // Dividing a zero vector by its length would give NaN components, so it maps to the zero
    // vector instead.
    if (length == 0f) {
      return Vector3(0f, 0f, 0f)
    }
    return Vector3(this.x / length, this.y / length, this.z / length)
  }

  fun setX(x: Float): Vector3 {
    this.x = x
    return this
  }

  fun setY(y: Float): Vector3 {
    this.y = y
    return this
  }

  fun setZ(z: Float): Vector3 {
    this.z = z
    return this
  }

  override fun toString(): String {
    return "($x, $y, $z)"
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    if (!(other is Vector3)) {
      return false
    }

    return x == other.x && y == other.y && z == other.z
  }

  override fun hashCode(): Int {
    // -0f == 0f is true but the two hash differently, so zeros are folded before hashing to keep
    // hashCode consistent with equals.
    var result = (if (x == 0f) 0f else x).hashCode()
    result = 31 * result + (if (y == 0f) 0f else y).hashCode()
    result = 31 * result + (if (z == 0f) 0f else z).hashCode()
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

  fun copy(): Vector3 = Vector3(x, y, z)

  /**
   * ratio is not clamped: from (0,0,0) to (10,0,0), 0.25 gives (2.5,0,0) and 2 extrapolates to
   * (20,0,0).
   */
  fun lerp(dest: Vector3, ratio: Float): Vector3 =
      Vector3(x + ratio * (dest.x - x), y + ratio * (dest.y - y), z + ratio * (dest.z - z))

  fun distanceTo(v: Vector3): Float =
      sqrt((v.x - x).pow(2.0f) + (v.y - y).pow(2.0f) + (v.z - z).pow(2.0f))

  fun angleBetweenDegrees(v: Vector3): Float {
    val dotProduct = this.dot(v)
    val magnitudeA = this.length()
    val magnitudeB = v.length()

    val cosTheta = dotProduct / (magnitudeA * magnitudeB)
    // Rounding can push the quotient slightly past 1 or -1, where acos would return NaN.
    val clampedCosTheta = cosTheta.coerceIn(-1f, 1f)

    val angleInRadians = acos(clampedCosTheta.toDouble())
    return Math.toDegrees(angleInRadians).toFloat()
  }

  fun max(v: Vector3): Vector3 =
      Vector3(max(this.x, v.x), max(this.y, v.y), max(this.z, v.z))

  fun min(v: Vector3): Vector3 =
      Vector3(min(this.x, v.x), min(this.y, v.y), min(this.z, v.z))

  /**
   * Compares squared lengths to skip a sqrt, and the bound is inclusive: (0,0,0) and (3,4,0) with
   * distance 5 give 25 <= 25, which is true.
   */
  fun isWithinDistance(other: Vector3, distance: Float): Boolean =
      ((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) *
              (z - other.z)) <=
          (distance * distance)

  companion object {
    // These are single shared instances, so setX, setY or setZ on one would change it for every
    // reader; mutate a copy() instead.
    @Suppress("PropertyName") val Right = Vector3(1f, 0f, 0f)
    @Suppress("PropertyName") val Up = Vector3(0f, 1f, 0f)
    @Suppress("PropertyName") val Forward = Vector3(0f, 0f, 1f)
  }
}
