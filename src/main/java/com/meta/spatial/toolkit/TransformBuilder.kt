/*
 * Builds a Transform by composing poses in a binary tree. Each move or rotate call makes a leaf
 * step holding one Pose and records it as the builder's current root. then() makes an inner node
 * whose left child is the receiver and right child the argument, and records that node instead.
 * Nothing is computed until build(), which evaluates whatever root was recorded last; each inner
 * node applies its left pose followed by its right pose.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import kotlin.math.cos
import kotlin.math.sin

/**
 * Utility for building a Transform from chained moves and rotations.
 *
 * ```
 * val builder = TransformBuilder()
 * builder.move(5f).then(builder.rotateY(90f))
 * entity.setComponent(builder.build())
 * ```
 */
class TransformBuilder {
    /**
     * Root of the tree that build() evaluates. Each step factory and each then() overwrite it, so
     * a step that is never passed to then() is dropped once another step is made. It stays null
     * until the first step, and build() then throws a NullPointerException on the !!.
     */
    protected var stepBuilder: TransformStepBuilder? = null

    fun move(x: Float = 0f, y: Float = 0f, z: Float = 0f): TransformStepBuilder {
        stepBuilder = TransformStepBuilder(Pose(Vector3(x, y, z)), this)
        return stepBuilder!!
    }

    fun rotateX(angleInDegrees: Float): TransformStepBuilder {
        stepBuilder = TransformStepBuilder(Pose(q = rotate_x(angleInDegrees)), this)
        return stepBuilder!!
    }

    fun rotateY(angleInDegrees: Float): TransformStepBuilder {
        stepBuilder = TransformStepBuilder(Pose(q = rotate_y(angleInDegrees)), this)
        return stepBuilder!!
    }

    fun rotateZ(angleInDegrees: Float): TransformStepBuilder {
        stepBuilder = TransformStepBuilder(Pose(q = rotate_z(angleInDegrees)), this)
        return stepBuilder!!
    }

    /**
     * Reads the current root, so in builder.move(5f).then(builder.rotateY(90f)) it sees the node
     * made by then(), not either leaf.
     */
    fun build(): Transform {
        return Transform(stepBuilder!!.build())
    }

    fun cosDegrees(angleInDegrees: Float): Float {
        return cos(degreesToRadians(angleInDegrees))
    }

    fun sinDegrees(angleInDegrees: Float): Float {
        return sin(degreesToRadians(angleInDegrees))
    }

    // Rotation around x-axis: rotation_x(angle) = [cos(half_angle), sin(half_angle), 0, 0]
    fun rotate_x(angleInDegrees: Float): Quaternion {
        // A unit quaternion about one axis uses the half angle, w first: rotate_y(90f) halves to
        // 45 and gives Quaternion(0.7071, 0, 0.7071, 0).
        val half_angle = angleInDegrees / 2f
        return Quaternion(cosDegrees(half_angle), sinDegrees(half_angle), 0f, 0f)
    }

    // Rotation around y-axis: rotation_y(angle) = [cos(half_angle), 0, sin(half_angle), 0]
    fun rotate_y(angleInDegrees: Float): Quaternion {
        val half_angle = angleInDegrees / 2f
        return Quaternion(cosDegrees(half_angle), 0f, sinDegrees(half_angle), 0f)
    }

    // Rotation around z-axis: rotation_z(angle) = [cos(half_angle), 0, 0, sin(half_angle)]
    fun rotate_z(angleInDegrees: Float): Quaternion {
        val half_angle = angleInDegrees / 2f
        return Quaternion(cosDegrees(half_angle), 0f, 0f, sinDegrees(half_angle))
    }

    /**
     * Computes in Double through Math.PI and narrows to Float, so 180f gives about 3.1415927f.
     */
    fun degreesToRadians(angleInDegrees: Float): Float {
        return (angleInDegrees * Math.PI / 180f).toFloat()
    }

    /**
     * A leaf has value set and no children. An inner node from then() has both children and a null
     * value.
     */
    class TransformStepBuilder(
        var value: Pose? = null,
        var root: TransformBuilder,
        var left: TransformStepBuilder? = null,
        var right: TransformStepBuilder? = null,
    ) {
        // all computations are run inside build
        fun then(nextStep: TransformStepBuilder): TransformStepBuilder {
            // Leaves this and nextStep unchanged, so a.then(b).then(c) nests as ((a, b), c).
            val res = TransformStepBuilder(null, root, this, nextStep)
            root.stepBuilder = res
            return res
        }

        // chain composition of poses
        fun build(): Pose {
            if (left != null && right != null) {
                val p1 = left!!.build()
                val p2 = right!!.build()

                val q1x = p1.q.x
                val q1y = p1.q.y
                val q1z = p1.q.z
                val q1w = p1.q.w
                val t1x = p1.t.x
                val t1y = p1.t.y
                val t1z = p1.t.z

                val q2x = p2.q.x
                val q2y = p2.q.y
                val q2z = p2.q.z
                val q2w = p2.q.w
                val t2x = p2.t.x
                val t2y = p2.t.y
                val t2z = p2.t.z
                // Rotates t2 by q1 as w*qVec + qt*u + u×qVec, where u is q1's vector part and qVec
                // = w*t2 + u×t2; this assumes q1 is unit length. Example:
                // rotateY(90f).then(move(5f)) has q1 w = y = 0.7071 and t2 = (5,0,0), giving qVec
                // = (3.5355, 0, -3.5355), qt = 0 and translation (0, 0, -5).
                val qVec = Vector3(
                    q1w * t2x + q1y * t2z - q1z * t2y,
                    q1w * t2y + q1z * t2x - q1x * t2z,
                    q1w * t2z + q1x * t2y - q1y * t2x,
                )
                val qt = q1x * t2x + q1y * t2y + q1z * t2z
                // The translation is t1 plus the rotated t2, and the rotation is the Hamilton
                // product q1 * q2 written w first. With the order reversed,
                // move(5f).then(rotateY(90f)) keeps translation (5,0,0).
                return Pose(
                    Vector3(
                        q1w * qVec.x + q1x * qt - q1z * qVec.y + q1y * qVec.z + t1x,
                        q1w * qVec.y + q1y * qt - q1x * qVec.z + q1z * qVec.x + t1y,
                        q1w * qVec.z + q1z * qt - q1y * qVec.x + q1x * qVec.y + t1z,
                    ),
                    Quaternion(
                        -q1x * q2x - q1y * q2y - q1z * q2z + q1w * q2w,
                        q1x * q2w + q1y * q2z - q1z * q2y + q1w * q2x,
                        -q1x * q2z + q1y * q2w + q1z * q2x + q1w * q2y,
                        q1x * q2y - q1y * q2x + q1z * q2w + q1w * q2z,
                    ),
                )
            }
            // This is the leaf case. then() always sets both children, so an inner node never
            // reaches this line.
            return this.value!!
        }
    }
}
