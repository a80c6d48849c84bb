package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStrip

/** Defines how panel resizing behaves. */
@DoNotStrip
public enum class ResizeMode {
  /**
   * Reordering these entries changes their ordinals.
   */
  Simple,
  Relayout,
  None,
}
