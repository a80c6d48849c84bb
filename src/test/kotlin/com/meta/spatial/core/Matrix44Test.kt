package com.meta.spatial.core

import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Test

/** glTF node matrices (GLXFManager) become a Transform and a Scale through decompose. */
class Matrix44Test {
    @Test
    fun decomposesIntoTranslationRotationAndScale() {
        val q = Quaternion(30f, 45f, 10f)
        val r = q.toRotationMatrix44()
        val m = Matrix44(
            2 * r.m00, 2 * r.m01, 2 * r.m02, 1f,
            3 * r.m10, 3 * r.m11, 3 * r.m12, 2f,
            4 * r.m20, 4 * r.m21, 4 * r.m22, 3f,
            0f, 0f, 0f, 1f,
        )
        val (pose, scale) = m.decompose()
        assertEquals(listOf(1f, 2f, 3f), listOf(pose.t.x, pose.t.y, pose.t.z))
        assertEquals(listOf(2f, 3f, 4f), listOf(scale.x, scale.y, scale.z).map { Math.round(it * 1e4f) / 1e4f })
        assertEquals(1f, abs(pose.q.dot(q)), 1e-4f)
        // A mirrored matrix keeps its mirroring in a negative x scale.
        assertEquals(-2f, m.copy(m00 = -m.m00, m01 = -m.m01, m02 = -m.m02).decompose().second.x, 1e-4f)
    }
}
