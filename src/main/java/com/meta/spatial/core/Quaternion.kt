/*
 * Represents a rotation as a quaternion with mutable w, x, y, z components and supplies its
 * arithmetic: composition by multiplication, rotating a Vector3, interpolation (nlerp, slerp),
 * inversion and normalization. Euler angles in degrees, axis-angle, direction vectors and 3x3 row
 * arrays come in through the secondary constructor and companion factories, while
 * toRotationMatrix44, toEuler and toVector4 convert back out. fromDirection, lookRotation and
 * lookRotationAroundY each build an orthonormal basis and pass its rows to fromRotationMatrix, so
 * they share that row layout. Apart from the property setters, every operation returns a new
 * Quaternion and leaves the receiver unchanged.
 */
package com.meta.spatial.core

import java.util.Random
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Primary constructor order is w, x, y, z, and the defaults give the identity (1, 0, 0, 0); the
 * components are open, so subclasses may override their accessors.
 */
@DoNotStrip
open class Quaternion(
    @get:DoNotStrip open var w: Float = 1.0f,
    @get:DoNotStrip open var x: Float = 0.0f,
    @get:DoNotStrip open var y: Float = 0.0f,
    @get:DoNotStrip open var z: Float = 0.0f
) {
    // Builds the rotation from Euler angles given in degrees.
    @DoNotStrip
    constructor(
        pitch: Float,
        yaw: Float,
        roll: Float
    ) : this() {
        // Each half-angle stays in degrees until it is converted for cos/sin; halving is needed
        // because a quaternion encodes a turn of theta through cos(theta/2) and sin(theta/2).
        // Example: pitch 90, yaw 0, roll 0 gives halfPitch 45, so w = x ≈ 0.7071 and y = z = 0, a
        // 90-degree turn about x.
        val halfPitch = pitch * 0.5
        val cosPitch = cos(Math.toRadians(halfPitch)).toFloat()
        val sinPitch = sin(Math.toRadians(halfPitch)).toFloat()
        val halfYaw = yaw * 0.5
        val cosYaw = cos(Math.toRadians(halfYaw)).toFloat()
        val sinYaw = sin(Math.toRadians(halfYaw)).toFloat()
        val halfRoll = roll * 0.5
        val cosRoll = cos(Math.toRadians(halfRoll)).toFloat()
        val sinRoll = sin(Math.toRadians(halfRoll)).toFloat()
        // Pitch maps to x, yaw to y and roll to z; the sign pattern fixes the order in which the
        // three axis rotations combine, so swapping arguments changes the result.
        w = cosPitch * cosYaw * cosRoll + sinPitch * sinYaw * sinRoll
        x = sinPitch * cosYaw * cosRoll - cosPitch * sinYaw * sinRoll
        y = cosPitch * sinYaw * cosRoll + sinPitch * cosYaw * sinRoll
        z = cosPitch * cosYaw * sinRoll - sinPitch * sinYaw * cosRoll
    }

    /**
     * q and -q describe the same orientation; slerp relies on this to take the shorter arc.
     */
    operator fun unaryMinus(): Quaternion = Quaternion(-w, -x, -y, -z)

    operator fun times(q: Quaternion): Quaternion {
        // Hamilton product this * q: a vector rotated by the result is turned by q first, then by
        // this, and swapping operands generally changes the result. Example: identity times any q
        // returns q's components unchanged.
        val result =
            Quaternion(-x * q.x - y * q.y - z * q.z + w * q.w,
                x * q.w + y * q.z - z * q.y + w * q.x,
                -x * q.z + y * q.w + z * q.x + w * q.y,
                x * q.y - y * q.x + z * q.w + w * q.z)
        return result
    }

    // Compute x' = p * v * conj(p) and return x'.
    operator fun times(v: Vector3): Vector3 {
        // First half, t = p * (0, v), with vw holding t's scalar part; the return multiplies t by
        // conj(p) and drops the scalar. The output is a pure rotation only for unit quaternions,
        // otherwise the vector is also scaled by norm().
        val vx = w * v.x + y * v.z - z * v.y
        val vy = w * v.y + z * v.x - x * v.z
        val vz = w * v.z + x * v.y - y * v.x
        val vw = -x * v.x - y * v.y - z * v.z
        return Vector3(vx * w - vw * x - vy * z + vz * y,
                vy * w - vw * y - vz * x + vx * z,
                vz * w - vw * z - vx * y + vy * x)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Quaternion) return false

        // Exact float comparison: values differing only by rounding, or q versus -q, compare
        // unequal although they rotate identically.
        return (x == other.x && y == other.y && z == other.z && w == other.w)
    }

    override fun hashCode(): Int {
        // Adding 0.0f turns -0.0f into 0.0f, so 0.0f and -0.0f, which equals treats as equal, also
        // hash the same.
        var result = (x + 0.0f).hashCode()
        result = 31 * result + (y + 0.0f).hashCode()
        result = 31 * result + (z + 0.0f).hashCode()
        result = 31 * result + (w + 0.0f).hashCode()
        return result
    }

    /**
     * Destructuring order is x, y, z, w, unlike the constructor's w, x, y, z: val (a, b, c, d) = q
     * gives a = x and d = w.
     */
    operator fun component1(): Float = x

    operator fun component2(): Float = y

    operator fun component3(): Float = z

    operator fun component4(): Float = w

    fun copy(): Quaternion = Quaternion(w, x, y, z)

    fun nlerp(dest: Quaternion, ratio: Float): Quaternion {
        // Component-wise linear blend, then normalize; ratio 0 gives this normalized and ratio 1
        // gives dest normalized. No hemisphere flip happens here; slerp does that before
        // delegating.
        val result = Quaternion(w + (dest.w - w) * ratio, x + (dest.x - x) * ratio, y + (dest.y - y) * ratio, z + ratio * (dest.z - z))
        return result.normalize()
    }

    fun slerp(dest: Quaternion, ratio: Float): Quaternion {
        var q: Quaternion = this
        // For unit quaternions the dot product is the cosine of half the angle between them; a
        // negative value means dest lies on the far hemisphere.
        var cosHalftheta = dot(dest)

        // take the shorter path
        val sign: Float
        if (cosHalftheta < 0.0f) {
            cosHalftheta = -cosHalftheta
            sign = -1.0f
        } else {
            sign = 1.0f
        }

        // Near-parallel inputs make sinHalftheta close to zero and the divisions below unstable,
        // so this falls back to nlerp; negating q instead of dest likewise puts both on the same
        // hemisphere.
        if (cosHalftheta > 0.9999f) {
            if (sign < 0.0f) {
                q = -q
            }
            return q.nlerp(dest, ratio)
        } else {
            // Weights are sin((1-t)θ)/sinθ and sin(tθ)/sinθ with θ the half angle, and dest is
            // multiplied by sign. Example: identity to a 90-degree turn about y has θ = 45
            // degrees; ratio 0.5 gives weights ≈ 0.541 each and w ≈ 0.924 = cos 22.5 degrees.
            val halftheta = acos(cosHalftheta.toDouble())
            val sinHalftheta = sin(halftheta).toFloat()
            val ratioA = sin((1.0 - ratio) * halftheta).toFloat()
            val ratioB = sin(ratio * halftheta).toFloat()
            val result =
                Quaternion((w * ratioA + dest.w * sign * ratioB) / sinHalftheta,
                    (x * ratioA + dest.x * sign * ratioB) / sinHalftheta,
                    (y * ratioA + dest.y * sign * ratioB) / sinHalftheta,
                    (z * ratioA + sign * dest.z * ratioB) / sinHalftheta)
            return result
        }
    }

    private fun invSqrt(x: Float): Float {
        return 1.0f / sqrt(x)
    }

    /**
     * Returns the squared length, not the length; normalize and inverse use it as such.
     */
    fun norm(): Float {
        return w * w + x * x + y * y + z * z
    }

    fun dot(other: Quaternion): Float {
        return w * other.w + x * other.x + y * other.y + z * other.z
    }

    fun conjugate(): Quaternion {
        return Quaternion(w, -x, -y, -z)
    }

    /**
     * Conjugate divided by squared length, so q * q.inverse() is the identity for any nonzero q
     * and equals conjugate() for unit q.
     */
    fun inverse(): Quaternion {
        val norm = x * x + y * y + z * z + w * w
        return Quaternion(w / norm, -x / norm, -y / norm, -z / norm)
    }

    fun normalize(): Quaternion {
        // Divides each component by sqrt(norm()); an all-zero quaternion gives an infinite factor
        // and NaN components.
        val invNorm = invSqrt(norm())
        return Quaternion(w * invNorm, x * invNorm, y * invNorm, z * invNorm)
    }

    /**
     * Components go to Vector4 in w, x, y, z order, so the scalar part comes first.
     */
    fun toVector4(): Vector4 {
        return Vector4(w, x, y, z)
    }

    fun toRotationMatrix44(): Matrix44 {
        // Pre-doubled components make each matrix term a single product, e.g. qyy = 2y². Read in
        // groups of four, the first three groups place elements as fromRotationMatrix reads
        // matrix[row][col], so feeding them back recovers this unit quaternion up to sign.
        val qx = 2.0f * x
        val qy = 2.0f * y
        val qz = 2.0f * z

        val qxw = qx * w
        val qyw = qy * w
        val qzw = qz * w

        val qxx = qx * x
        val qxy = qy * x
        val qxz = qz * x

        val qyy = qy * y
        val qyz = qz * y
        val qzz = qz * z

        return Matrix44(1.0f - (qyy + qzz), qxy + qzw, qxz - qyw, 0.0f,
            qxy - qzw, 1.0f - (qzz + qxx), qyz + qxw, 0.0f,
            qxz + qyw, qyz - qxw, 1.0f - (qxx + qyy), 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f)
    }

    /**
     * Returns degrees as (roll about x, pitch about y, yaw about z).
     */
    fun toEuler(): Vector3 {
        val dx = x.toDouble()
        val dy = y.toDouble()
        val dz = z.toDouble()
        val dw = w.toDouble()

        // roll (x-axis rotation)
        val sinr_cosp = 2 * (dw * dx + dy * dz)
        val cosr_cosp = 1 - 2 * (dx * dx + dy * dy)
        val roll = atan2(sinr_cosp, cosr_cosp)

        // pitch (y-axis rotation)
        val sinp = 2 * (dw * dy - dx * dz)
        // 2*atan2(sqrt(1+s), sqrt(1-s)) - π/2 equals asin(s) but stays defined when rounding
        // pushes s slightly past ±1, and max keeps the roots real. Example: s = 1 gives
        // 2*atan2(√2, 0) - π/2 = π/2.
        val pitch = 2 * atan2(sqrt(max(1 + sinp, 0.0)), sqrt(max(1 - sinp, 0.0))) - Math.PI / 2

        // yaw (z-axis rotation)
        val siny_cosp = 2 * (dw * dz + dx * dy)
        val cosy_cosp = 1 - 2 * (dy * dy + dz * dz)
        val yaw = atan2(siny_cosp, cosy_cosp)

        return Vector3(Math.toDegrees(roll).toFloat(),
            Math.toDegrees(pitch).toFloat(),
            Math.toDegrees(yaw).toFloat())
    }

    fun removePitchAndRoll(): Quaternion {
        // Keeps only w and y and rescales them to unit length, leaving a pure turn about y.
        // Example: (0.5, 0.5, 0.5, 0.5) gives n = √0.5 and (0.7071, 0, 0.7071, 0); if w and y are
        // both zero, n is 0.
        val n = sqrt((w.pow(2) + y.pow(2)))
        return Quaternion(w / n, 0.0f, y / n, 0.0f)
    }

    override fun toString(): String {
        return "($w, $x, $y, $z)"
    }

    // Return true if the quaternion is within a given threshold, in radians, of the other.
    fun isWithinAngle(other: Quaternion, angleRadians: Float): Boolean {
        // abs folds q and -q together, and coerceIn keeps acos in its domain when rounding pushes
        // the dot above 1. The angle is 2*acos(|dot|): identity versus a 90-degree turn gives dot
        // 0.7071 and π/2.
        val dot = abs(dot(other)).coerceIn(0.0f, 1.0f)
        val acos = acos(dot.toDouble())
        return (2.0f * acos.toFloat()) <= angleRadians
    }

    fun isWithinAngleDegrees(other: Quaternion, angleDegrees: Float): Boolean {
        val rad = Math.toRadians(angleDegrees.toDouble()).toFloat()
        return isWithinAngle(other, rad)
    }

    companion object {
        /**
         * Threshold below which fromDirection treats a length or squared length as zero.
         */
        private const val EPSILON: Float = 1e-5f

        @JvmStatic
        fun fromDirection(dirX: Float,
            dirY: Float,
            dirZ: Float,
            upX: Float = 0.0f,
            upY: Float = 1.0f,
            upZ: Float = 0.0f): Quaternion {
            // A direction shorter than EPSILON has no usable heading, so the identity is returned.
            val magnitude = sqrt((dirX * dirX + dirY * dirY + dirZ * dirZ).toDouble()).toFloat()
            if (magnitude < EPSILON) return Quaternion()
            val zx = dirX / magnitude
            val zy = dirY / magnitude
            val zz = dirZ / magnitude

            // c = up × z becomes the basis x axis; its squared length nears zero when the
            // direction is parallel to up.
            val cx = upY * zz - upZ * zy
            val cy = upZ * zx - upX * zz
            val cz = upX * zy - upY * zx
            val cLen2 = cx * cx + cy * cy + cz * cz

            val xx: Float
            val xy: Float
            val xz: Float

            if (cLen2 < EPSILON) {
                // Helper axis is world y unless the direction is mostly vertical (|zy| ≥ 0.9),
                // then world x, so the cross product below cannot vanish for a unit direction.
                val ax = if (abs(zy) < 0.9f) 0.0f else 1.0f
                val ay = if (abs(zy) < 0.9f) 1.0f else 0.0f
                val az = 0.0f

                val tx = ay * zz - az * zy
                val ty = az * zx - ax * zz
                val tz = ax * zy - ay * zx
                val tLen = sqrt((tx * tx + ty * ty + tz * tz).toDouble()).toFloat()
                if (tLen < EPSILON) return Quaternion()
                val invTLen = 1f / tLen
                xx = tx * invTLen
                xy = ty * invTLen
                xz = tz * invTLen
            } else {
                // cLen2 is already at least EPSILON on this branch, so max only guards the square
                // root.
                val invC = 1.0f / sqrt(max(EPSILON, cLen2).toDouble()).toFloat()
                xx = cx * invC
                xy = cy * invC
                xz = cz * invC
            }

            // y = z × x completes a right-handed orthonormal basis; both factors are unit and
            // perpendicular, so no normalization is needed.
            val yx = zy * xz - zz * xy
            val yy = zz * xx - zx * xz
            val yz = zx * xy - zy * xx

            // Rows are the x, y and z axes, the layout fromRotationMatrix reads.
            val rotationMatrix = arrayOf(floatArrayOf(xx, xy, xz), floatArrayOf(yx, yy, yz), floatArrayOf(zx, zy, zz))

            return fromRotationMatrix(rotationMatrix)
        }

        @JvmStatic
        fun fromDirection(direction: Vector3, up: Vector3 = Vector3.Up): Quaternion {
            return fromDirection(direction.x,
                direction.y,
                direction.z,
                up.x,
                up.y,
                up.z)
        }

        fun fromAxisAngle(axis: Vector3, angleDegrees: Float): Quaternion {
            var axis_norm = axis.normalize()
            // Half of the degree angle is converted to radians; the axis is normalized first, so
            // only its direction matters.
            val a = Math.toRadians(angleDegrees / 2.0)
            val s = sin(a).toFloat()
            val c = cos(a).toFloat()
            return Quaternion(c, axis_norm.x * s, axis_norm.y * s, axis_norm.z * s)
        }

        fun fromAxisAngleRadians(axis: Vector3, angleRadians: Float): Quaternion {
            val axisNorm = axis.normalize()
            val a = angleRadians / 2.0f
            val s = sin(a.toDouble()).toFloat()
            val c = cos(a.toDouble()).toFloat()
            return Quaternion(c, axisNorm.x * s, axisNorm.y * s, axisNorm.z * s)
        }

        fun fromEuler(pitch: Float, yaw: Float, roll: Float): Quaternion {
            return Quaternion(pitch, yaw, roll)
        }

        fun fromEuler(euler: Vector3): Quaternion {
            return Quaternion(euler.x, euler.y, euler.z)
        }

        fun fromTwoVectors(from: Vector3, to: Vector3): Quaternion {
            val v0 = from.normalize()
            val v1 = to.normalize()

            val d = v0.x * v1.x + v0.y * v1.y + v0.z * v1.z
            // d is the cosine of the angle between the unit vectors; nearly equal vectors yield
            // the identity.
            if (d > 0.999999f) {
                // vecs are same
                return Quaternion(1.0f, 0.0f, 0.0f, 0.0f)
            } else if (d < -0.999999f) {
                // special case for vectors equal but opposite
                var axis = Vector3.Right.cross(v0)
                // Opposite vectors need a 180-degree turn (w = 0) about any perpendicular axis;
                // Vector3.Right × v0 is tried first, and Vector3.Up is used when that cross
                // product is near zero.
                if (axis.x * axis.x + axis.y * axis.y + axis.z * axis.z < 1e-6f) {
                    axis = Vector3.Up.cross(v0)
                }
                val normalizedAxis = axis.normalize()
                return Quaternion(0.0f, normalizedAxis.x, normalizedAxis.y, normalizedAxis.z)
            }

            val crossVec = v0.cross(v1)
            // w = |v0||v1| + d with the cross product as the vector part, normalized afterwards,
            // gives the half-angle quaternion without trig. Example: x axis to y axis gives d = 0
            // and cross (0, 0, 1), so (1, 0, 0, 1) normalizes to a 90-degree turn about z.
            val mag2 = (v0.x * v0.x + v0.y * v0.y + v0.z * v0.z) * (v1.x * v1.x + v1.y * v1.y + v1.z * v1.z)
            val magV2 = sqrt(mag2.toDouble()).toFloat()
            val w = magV2 + d
            return Quaternion(w, crossVec.x, crossVec.y, crossVec.z).normalize()
        }

        fun fromRotationMatrix(matrix: Array<FloatArray>): Quaternion {
            // The matrix is indexed [row][col] with rows as basis axes. Branching on the trace,
            // then on the largest diagonal element, keeps s away from zero so the divisions stay
            // accurate. Example: identity rows give trace 3, s = 2, w = 1 and x = y = z = 0.
            val trace = matrix[0][0] + matrix[1][1] + matrix[2][2]
            val w: Float
            val x: Float
            val y: Float
            val z: Float

            if (trace > 0f) {
                val s = sqrt((trace + 1.0f).toDouble()).toFloat()
                w = s * 0.5f
                val invS = 0.5f / s
                x = (matrix[1][2] - matrix[2][1]) * invS
                y = (matrix[2][0] - matrix[0][2]) * invS
                z = (matrix[0][1] - matrix[1][0]) * invS
            } else {
                // With non-positive trace, the largest diagonal element picks which component
                // comes straight from the square root; the other three come from sums and
                // differences of off-diagonal pairs.
                if (matrix[0][0] >= matrix[1][1] && matrix[0][0] >= matrix[2][2]) {
                    val s = sqrt((1.0f + matrix[0][0] - matrix[1][1] - matrix[2][2]).toDouble())
                        .toFloat()
                    val invS = 0.5f / s
                    x = 0.5f * s
                    y = (matrix[0][1] + matrix[1][0]) * invS
                    z = (matrix[0][2] + matrix[2][0]) * invS
                    w = (matrix[1][2] - matrix[2][1]) * invS
                } else if (matrix[1][1] > matrix[2][2]) {
                    val s = sqrt((1.0f + matrix[1][1] - matrix[0][0] - matrix[2][2]).toDouble())
                        .toFloat()
                    val invS = 0.5f / s
                    x = (matrix[0][1] + matrix[1][0]) * invS
                    y = 0.5f * s
                    z = (matrix[1][2] + matrix[2][1]) * invS
                    w = (matrix[2][0] - matrix[0][2]) * invS
                } else {
                    val s = sqrt((1.0f + matrix[2][2] - matrix[0][0] - matrix[1][1]).toDouble())
                        .toFloat()
                    val invS = 0.5f / s
                    x = (matrix[0][2] + matrix[2][0]) * invS
                    y = (matrix[1][2] + matrix[2][1]) * invS
                    z = 0.5f * s
                    w = (matrix[0][1] - matrix[1][0]) * invS
                }
            }
            return Quaternion(w, x, y, z)
        }

        /**
         * Rows are right = lookUp × forward, corrected up = forward × right, and forward; unlike
         * fromDirection, there is no separate handling when forward is parallel to lookUp.
         */
        fun lookRotation(forward: Vector3, lookUp: Vector3 = Vector3.Up): Quaternion {
            val forwardNormalized = forward.normalize()
            val right = lookUp.cross(forwardNormalized).normalize()
            val upCorrected = forwardNormalized.cross(right).normalize()

            return fromRotationMatrix(arrayOf(floatArrayOf(right.x, right.y, right.z),
                floatArrayOf(upCorrected.x, upCorrected.y, upCorrected.z),
                floatArrayOf(forwardNormalized.x,
                    forwardNormalized.y,
                    forwardNormalized.z)))
        }

        fun lookRotationAroundY(forward: Vector3): Quaternion {

            val up = Vector3.Up
            // Dropping forward's y and zeroing right's y confines the result to a turn about the
            // vertical axis.
            val forwardNormalized = Vector3(forward.x, 0.0f, forward.z).normalize()
            val right = up.cross(forwardNormalized).setY(0.0f).normalize()

            return fromRotationMatrix(arrayOf(floatArrayOf(right.x, right.y, right.z),
                floatArrayOf(up.x, up.y, up.z),
                floatArrayOf(forwardNormalized.x,
                    forwardNormalized.y,
                    forwardNormalized.z)))
        }

        /**
         * Shared generator that every getRandomQuat call draws from.
         */
        private val rnd_: Random = Random()

        @JvmStatic
        fun getRandomQuat(): Quaternion {
            // Pick a random point in the unit disk
            var x = 0.0f
            var y = 0.0f
            var dx: Float
            var dy: Float
            // Rejection sampling: points drawn in the square [-1, 1]² are redrawn until they fall
            // inside the unit disk, which makes them uniform over the disk.
            dx = 2.0f * rnd_.nextFloat() - 1.0f
            dy = 2.0f * rnd_.nextFloat() - 1.0f
            while (dx * dx + dy * dy > 1.0f) {
                dx = 2.0f * rnd_.nextFloat() - 1.0f
                dy = 2.0f * rnd_.nextFloat() - 1.0f
            }
            x = dx
            y = dy

            // Pick a random point in the unit disk
            var z = 0.0f
            var w = 0.0f

            dx = 2.0f * rnd_.nextFloat() - 1.0f
            dy = 2.0f * rnd_.nextFloat() - 1.0f

            while (dx * dx + dy * dy > 1.0f) {
                dx = 2.0f * rnd_.nextFloat() - 1.0f
                dy = 2.0f * rnd_.nextFloat() - 1.0f
            }
            z = dx
            w = dy

            // Compute the scaling factor
            val s = sqrt((1.0f - (x * x + y * y)) / (z * z + w * w))
            z *= s
            w *= s

            var error = sqrt(x * x + y * y + z * z + w * w) - 1.0f
            error = abs(error)

            // Locals go in as (w, x, y, z), so the first disk point becomes the x and y of the
            // vector part.
            return Quaternion(w, x, y, z)
        }
    }
}
