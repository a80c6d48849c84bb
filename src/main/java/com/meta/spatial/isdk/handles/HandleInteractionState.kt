package com.meta.spatial.isdk.handles

/** Interaction state of the handle circle. */
public enum class HandleInteractionState {
  // Handle circles are hidden
  Unhovered,

  // Handle circles are visible
  Hovered,

  // Handle is being grabbed - bigger handle
  Grabbed,
}
