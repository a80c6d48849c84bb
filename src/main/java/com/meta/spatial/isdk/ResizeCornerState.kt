package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStrip

/** The panel corner being resized, or NONE. */
@DoNotStrip
enum class ResizeCornerState {
  /**
   * NONE is first, so it has ordinal 0; reordering entries shifts every ordinal.
   */
  NONE,
  TOP_LEFT,
  TOP_RIGHT,
  BOTTOM_LEFT,
  BOTTOM_RIGHT,
}
