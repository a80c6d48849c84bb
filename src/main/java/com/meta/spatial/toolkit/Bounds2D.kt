package com.meta.spatial.toolkit

/** Axis-aligned 2D bounds; width and height never drop below a small minimum. */
internal data class Bounds2D(
    val minX: Float,
    val minY: Float,
    val maxX: Float,
    val maxY: Float,
) {
  /**
   * Equal or inverted edges give 0.0001, never zero or negative.
   */
  val width: Float
    get() = (maxX - minX).coerceAtLeast(0.0001f)

  val height: Float
    get() = (maxY - minY).coerceAtLeast(0.0001f)
}
