package com.meta.spatial.core

/**
 * Represents the left and right hand sides.
 *
 * @param side Integer index of the hand side.
 */
enum class Hand(val side: Int) {
  /**
   * Side values are explicit, so reordering entries leaves them unchanged.
   */
  LEFT(0),
  RIGHT(1),
}
