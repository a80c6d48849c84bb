package com.meta.spatial.toolkit

/**
 * Result of a triangulation: vertices and indices.
 */
public data class TriangulationResult(val vertices: List<Point2D>, val indices: List<Int>)
