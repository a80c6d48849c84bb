/*
 * Names twelve panel handle segments: four front-face edges, four grab corners and four resize
 * corners. Companion lists group them, and the predicates test membership in those groups.
 */
package com.meta.spatial.isdk

enum class HandleSegmentType {
  FRONT_FACE_LEFT,
  FRONT_FACE_TOP,
  FRONT_FACE_RIGHT,
  FRONT_FACE_BOTTOM,
  CORNER_TOP_LEFT,
  CORNER_TOP_RIGHT,
  CORNER_BOTTOM_RIGHT,
  CORNER_BOTTOM_LEFT,
  RESIZE_CORNER_TOP_LEFT,
  RESIZE_CORNER_TOP_RIGHT,
  RESIZE_CORNER_BOTTOM_RIGHT,
  RESIZE_CORNER_BOTTOM_LEFT;

  companion object {
    val grabEdges: List<HandleSegmentType> =
        listOf(FRONT_FACE_LEFT, FRONT_FACE_TOP, FRONT_FACE_RIGHT, FRONT_FACE_BOTTOM)
    val grabCorners: List<HandleSegmentType> =
        listOf(CORNER_TOP_LEFT, CORNER_TOP_RIGHT, CORNER_BOTTOM_LEFT, CORNER_BOTTOM_RIGHT)
    val resizeCorners: List<HandleSegmentType> =
        listOf(
            RESIZE_CORNER_TOP_LEFT,
            RESIZE_CORNER_TOP_RIGHT,
            RESIZE_CORNER_BOTTOM_LEFT,
            RESIZE_CORNER_BOTTOM_RIGHT,
        )
  }

  fun isGrabEdge(): Boolean = grabEdges.contains(this)

  fun isGrabCorner(): Boolean = grabCorners.contains(this)

  fun isResizeCorner(): Boolean = resizeCorners.contains(this)

  fun isHorizontalEdge(): Boolean = this == FRONT_FACE_TOP || this == FRONT_FACE_BOTTOM

  fun isVerticalEdge(): Boolean = this == FRONT_FACE_LEFT || this == FRONT_FACE_RIGHT

  /**
   * Returns the ordinal for every value, so the edges map to 0 to 3 (LEFT 0, TOP 1, RIGHT 2,
   * BOTTOM 3) and corners to 4 to 11. Reordering the constants changes these indices.
   */
  val edgeIndex: Int
    get() = this.ordinal
}
