/*
 * Mutable 2D float vector with arithmetic, geometry and interpolation helpers. Operators and math
 * methods return new instances, while setX and setY change this one in place and return it for
 * chaining.
 */
package com.meta.spatial.core

import kotlin.math.pow
import kotlin.math.sqrt

@DoNotStrip
open class Vector2(@DoNotStrip open var x: Float = 0.0f, @DoNotStrip open var y: Float = 0.0f) {
  @DoNotStrip
  constructor(v: Float) : this(v, v)

  inline operator fun plus(v: Vector2): Vector2 = this.add(v)

  inline operator fun minus(v: Vector2): Vector2 = this.sub(v)

  inline operator fun times(v: Vector2): Vector2 = this.multiply(v)

  inline operator fun unaryMinus(): Vector2 = this.negate()

  inline operator fun times(v: Float): Vector2 = this.multiply(v)

  inline operator fun div(v: Float): Vector2 = this.divide(v)

  fun add(v: Vector2): Vector2 = Vector2(this.x + v.x, this.y + v.y)

  fun sub(v: Vector2): Vector2 = Vector2(this.x - v.x, this.y - v.y)

  fun multiply(v: Vector2): Vector2 = Vector2(this.x * v.x, this.y * v.y)

  fun multiply(v: Float): Vector2 = Vector2(this.x * v, this.y * v)

  fun divide(v: Float): Vector2 = Vector2(this.x / v, this.y / v)

  fun dot(v: Vector2): Float = this.x * v.x + this.y * v.y

  fun negate(): Vector2 = Vector2(-this.x, -this.y)

  /**
   * Returns the z part of the 3D cross product: (1,0) with (0,1) gives 1·1 − 0·0 = 1.
   */
  fun cross(other: Vector2): Float {
    val a = this.x
    val b = this.y
    val c = other.x
    val d = other.y
    return a * d - b * c
  }

  fun length(): Float = sqrt(this.x * this.x + this.y * this.y)

  fun normalize(): Vector2 {
    val length = this.length()
    // A zero vector returns (0,0) instead of dividing by zero. For example, (3,4) has length 5 and
    // becomes (0.6, 0.8).
    return if (length == 0f) Vector2(0f, 0f) else Vector2(this.x / length, this.y / length)
  }

  fun setX(x: Float): Vector2 {
    this.x = x
    return this
  }

  fun setY(y: Float): Vector2 {
    this.y = y
    return this
  }

  override fun toString(): String = "($x, $y)"

  override fun equals(other: Any?): Boolean {
    if (this === other) return true

    if (other !is Vector2) return false

    // Float == here treats 0f and -0f as equal and any NaN as unequal.
    return x == other.x && y == other.y
  }

  override fun hashCode(): Int {
    // -0f passes the == 0f test and is replaced by 0f, because its hashCode differs from that of
    // 0f while equals calls them equal.
    var result = (if (x == 0f) 0f else x).hashCode()
    result = 31 * result + (if (y == 0f) 0f else y).hashCode()
    return result
  }

  operator fun component1(): Float = this.x

  operator fun component2(): Float = this.y

  fun copy(): Vector2 = Vector2(this.x, this.y)

  /**
   * ratio is not clamped: 0 gives this, 1 gives dest, and 0.5 from (0,0) to (2,4) gives (1,2).
   */
  fun lerp(dest: Vector2, ratio: Float): Vector2 =
      Vector2(
          (this.x + ratio * (dest.x - this.x)),
          (this.y + ratio * (dest.y - this.y)),
      )

  fun distanceTo(v: Vector2): Float =
      sqrt((v.x - this.x).pow(2) + (v.y - this.y).pow(2))

  fun max(v: Vector2): Vector2 = Vector2(maxOf(this.x, v.x), maxOf(this.y, v.y))

  fun min(v: Vector2): Vector2 = Vector2(minOf(this.x, v.x), minOf(this.y, v.y))
}
