/*
 * Represents a rigid transform as a translation t and a rotation q, defaulting to zero offset and
 * the identity quaternion (w = 1). times applies the argument first, then rotates by q and adds t,
 * and inverse builds the transform that undoes this. t and q are mutable and are shared by
 * reference through destructuring and removePitchAndRoll.
 */
package com.meta.spatial.core

@DoNotStrip
public open class Pose(
    open var t: Vector3 = Vector3(0.0f, 0.0f, 0.0f),
    open var q: Quaternion = Quaternion(1.0f, 0.0f, 0.0f, 0.0f),
) {

  /**
   * Position is q applied to p.t plus t, and rotation is the Hamilton product q * p.q. Example:
   * identity q, t = (1,0,0) and p.t = (0,2,0) give position (1,2,0).
   */
  operator fun times(p: Pose): Pose {
    val rotation = q
    val offset = t
    val x = rotation.x
    val y = rotation.y
    val z = rotation.z
    val w = rotation.w
    val other = p.q
    val v = p.t
    // rotate p.t by q (q * v * q^-1)
    val ix = w * v.x + y * v.z - z * v.y
    val iy = w * v.y + z * v.x - x * v.z
    val iz = w * v.z + x * v.y - y * v.x
    val iw = -x * v.x - v.y * y - v.z * z
    // The second step multiplies by q's conjugate, which equals q^-1 only when q has unit length.
    return Pose(
        Vector3(
            ix * w - iw * x - iy * z + iz * y + offset.x,
            iy * w - iw * y - iz * x + ix * z + offset.y,
            iz * w - iw * z - ix * y + iy * x + offset.z,
        ),
        Quaternion(
            -x * other.x - y * other.y - z * other.z + w * other.w,
            x * other.w + y * other.z - z * other.y + w * other.x,
            -x * other.z + y * other.w + z * other.x + w * other.y,
            x * other.y - y * other.x + z * other.w + w * other.z,
        ),
    )
  }

  /**
   * With identity q and t = (1,0,0), v = (0,1,0) maps to (1,1,0).
   */
  operator fun times(v: Vector3): Vector3 {
    val rotation = q
    val offset = t
    val x = rotation.x
    val y = rotation.y
    val z = rotation.z
    val w = rotation.w
    // rotate v by q (q * v * q^-1)
    val ix = w * v.x + y * v.z - z * v.y
    val iy = w * v.y + z * v.x - x * v.z
    val iz = w * v.z + x * v.y - y * v.x
    val iw = -x * v.x - v.y * y - v.z * z
    return Vector3(
        ix * w - iw * x - iy * z + iz * y + offset.x,
        iy * w - iw * y - iz * x + ix * z + offset.y,
        iz * w - iw * z - ix * y + iy * x + offset.z,
    )
  }

  /**
   * Rotation is q.inverse(), and position is -t rotated by that inverse. Identity q with t =
   * (1,0,0) gives t = (-1,0,0).
   */
  fun inverse(): Pose {
    val invQ = q.inverse()
    val invT = Vector3(-this.t.x, -this.t.y, -this.t.z)
    val x = invQ.x
    val y = invQ.y
    val z = invQ.z
    val w = invQ.w
    // rotate invT by invQ
    val ix = w * invT.x + y * invT.z - z * invT.y
    val iy = w * invT.y + z * invT.x - x * invT.z
    val iz = w * invT.z + x * invT.y - y * invT.x
    val iw = -x * invT.x - invT.y * y - invT.z * z
    val invT2 =
        Vector3(
            ix * w - iw * x - iy * z + iz * y,
            iy * w - iw * y - iz * x + ix * z,
            iz * w - iw * z - ix * y + iy * x,
        )
    return Pose(invT2, invQ)
  }

  /** Interpolate between this pose and [dest] by [ratio]: the position linearly, the rotation
   * spherically */
  fun lerp(dest: Pose, ratio: Float): Pose {
    return Pose(t.lerp(dest.t, ratio), q.slerp(dest.q, ratio))
  }

  /**
   * Returns the +Z axis rotated by q, so identity q gives (0,0,1). Its length is |q| squared, so
   * it is a unit vector only for unit q.
   */
  fun forward(): Vector3 {
    var xz: Float = q.x * q.z
    var yz: Float = q.y * q.z
    var wx: Float = q.w * q.x
    var wy: Float = q.w * q.y

    return Vector3(
        wy + xz + xz + wy,
        -wx + yz - wx + yz,
        (q.w * q.w + q.z * q.z - q.y * q.y - q.x * q.x),
    )
  }

  /**
   * Returns the +X axis rotated by q, so identity q gives (1,0,0).
   */
  fun right(): Vector3 {
    var xy: Float = q.x * q.y
    var xz: Float = q.x * q.z
    var wy: Float = q.w * q.y
    var wz: Float = q.w * q.z

    return Vector3(
        (q.w * q.w + q.x * q.x - q.z * q.z - q.y * q.y),
        wz + xy + xy + wz,
        -wy + xz - wy + xz,
    )
  }

  /**
   * Returns the +Y axis rotated by q, so identity q gives (0,1,0).
   */
  fun up(): Vector3 {
    var xy: Float = q.x * q.y
    var yz: Float = q.y * q.z
    var wx: Float = q.w * q.x
    var wz: Float = q.w * q.z

    return Vector3(
        -wz + xy - wz + xy,
        (q.w * q.w + q.y * q.y - q.x * q.x - q.z * q.z),
        wx + yz + yz + wx,
    )
  }

  fun removePitchAndRoll(): Pose {
    // this.t is passed, not copied, so changing the components of the returned pose's t also
    // changes this pose.
    return Pose(this.t, this.q.removePitchAndRoll())
  }

  override fun toString(): String = "[$t $q]"

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Pose) return false

    return t == other.t && q == other.q
  }

  /**
   * The hash comes from the mutable t and q, so mutating a Pose held in a hash set or map leaves
   * it under a stale hash.
   */
  override fun hashCode(): Int {
    var result = t.hashCode()
    result = 31 * result + q.hashCode()
    return result
  }

  /**
   * Destructuring returns the live t and q, not copies.
   */
  operator fun component1(): Vector3 = t

  operator fun component2(): Quaternion = q

  fun copy(): Pose = Pose(t.copy(), q.copy())

  fun isWithinDistance(other: Pose, distance: Float) = t.isWithinDistance(other.t, distance)

  fun isWithinAngle(other: Pose, angleRadians: Float) = q.isWithinAngle(other.q, angleRadians)

  fun isWithinAngleDegrees(other: Pose, angleDegrees: Float) =
      q.isWithinAngleDegrees(other.q, angleDegrees)

  /** Returns true if the pose is within [distanceThreshold] and [angleDegreesThreshold] */
  fun isApproximatelyEqual(other: Pose, distanceThreshold: Float, angleDegreesThreshold: Float) =
      isWithinDistance(other, distanceThreshold) &&
          isWithinAngleDegrees(other, angleDegreesThreshold)
}
