package com.meta.spatial.toolkit

/** A point in the plane of a glyph outline, in meters with Y up. */
data class Point2D(val x: Float, val y: Float)
