package com.meta.spatial.toolkit

/**
 * A 2D contour made of a list of points
 * @param points list of 2D points
 */
data class Contour(
    val points: List<Point2D>,
)
