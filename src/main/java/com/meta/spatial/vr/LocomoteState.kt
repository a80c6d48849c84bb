package com.meta.spatial.vr

// What hands are currently locomoting
enum class LocomoteState {
  /**
   * None means neither hand is currently locomoting.
   */
  None,
  MovingLeftHand,
  MovingRightHand,
  Rotating,
  Disabled,
}
