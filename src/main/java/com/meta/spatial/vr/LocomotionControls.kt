package com.meta.spatial.vr

// What hands scheme is active
enum class LocomotionControls {
  Left,
  Right,
  /**
   * Both hands can drive locomotion under this scheme.
   */
  LeftAndRight,
}
