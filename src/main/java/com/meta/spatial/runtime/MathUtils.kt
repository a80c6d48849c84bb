/*
 * Converts degrees to radians in double precision, then narrows the result to Float.
 */
package com.meta.spatial.runtime

import kotlin.math.PI

internal object MathUtils {
  fun Deg2Rad(deg: Float): Float = (deg * PI / 180.0).toFloat()
}
