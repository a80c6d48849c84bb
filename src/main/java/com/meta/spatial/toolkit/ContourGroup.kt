package com.meta.spatial.toolkit

/**
 * An outer 2D contour together with the contours of its holes
 * @param outer outer contour
 * @param holes inner contours
 */
data class ContourGroup(
    val outer: Contour,
    val holes: List<Contour>,
)
