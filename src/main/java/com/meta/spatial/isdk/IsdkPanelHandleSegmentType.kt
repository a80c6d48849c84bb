/*
 * Maps a resize corner state one-to-one onto its corner handle segment type, and NONE gives null,
 * so no active corner means no segment.
 */
package com.meta.spatial.isdk

internal fun ResizeCornerState.toHandleSegmentType(): HandleSegmentType? =
    when (this) {
      ResizeCornerState.TOP_LEFT -> HandleSegmentType.RESIZE_CORNER_TOP_LEFT
      ResizeCornerState.TOP_RIGHT -> HandleSegmentType.RESIZE_CORNER_TOP_RIGHT
      ResizeCornerState.BOTTOM_LEFT -> HandleSegmentType.RESIZE_CORNER_BOTTOM_LEFT
      ResizeCornerState.BOTTOM_RIGHT -> HandleSegmentType.RESIZE_CORNER_BOTTOM_RIGHT
      ResizeCornerState.NONE -> null
    }
