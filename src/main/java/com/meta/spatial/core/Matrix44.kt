package com.meta.spatial.core

import kotlin.math.sqrt

/**
 * A 4x4 transform matrix, given row by row. The first three rows hold the rotated and scaled x, y
 * and z axes in their first three values (the layout [Quaternion.fromRotationMatrix] reads and
 * [Quaternion.toRotationMatrix44] writes) and the translation in their fourth; the last row is 0,
 * 0, 0, 1 for an affine transform.
 */
@DoNotStrip
data class Matrix44(
    val m00: Float,
    val m01: Float,
    val m02: Float,
    val m03: Float,
    val m10: Float,
    val m11: Float,
    val m12: Float,
    val m13: Float,
    val m20: Float,
    val m21: Float,
    val m22: Float,
    val m23: Float,
    val m30: Float,
    val m31: Float,
    val m32: Float,
    val m33: Float,
) {
  /**
   * Splits the matrix into a pose (translation and rotation) and a per-axis scale. The scale is the
   * length of each axis row; a mirrored matrix (negative determinant) gets a negative x scale. An
   * axis of zero length keeps scale 0 and is left unnormalized for the rotation.
   */
  fun decompose(): Pair<Pose, Vector3> {
    var sx = sqrt(m00 * m00 + m01 * m01 + m02 * m02)
    val sy = sqrt(m10 * m10 + m11 * m11 + m12 * m12)
    val sz = sqrt(m20 * m20 + m21 * m21 + m22 * m22)
    val det =
        m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20) +
            m02 * (m10 * m21 - m11 * m20)
    if (det < 0f) {
      sx = -sx
    }
    val ix = if (sx != 0f) 1f / sx else 1f
    val iy = if (sy != 0f) 1f / sy else 1f
    val iz = if (sz != 0f) 1f / sz else 1f
    val rotation =
        Quaternion.fromRotationMatrix(
            arrayOf(
                floatArrayOf(m00 * ix, m01 * ix, m02 * ix),
                floatArrayOf(m10 * iy, m11 * iy, m12 * iy),
                floatArrayOf(m20 * iz, m21 * iz, m22 * iz),
            ))
    return Pair(Pose(Vector3(m03, m13, m23), rotation), Vector3(sx, sy, sz))
  }
}
