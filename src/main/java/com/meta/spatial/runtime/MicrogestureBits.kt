/*
 * Assigns each of five microgestures per hand its own bit, with the left hand in bits 0 to 4 and
 * the right hand in bits 5 to 9. These bits are then ORed into a mask per hand and a mask for both
 * hands, for testing with and.
 */
package com.meta.spatial.runtime

public typealias MicrogestureMask = Int

public object MicrogestureBits {
  public val LeftMicrogestureSwipeLeft: MicrogestureMask = 1
  public val LeftMicrogestureSwipeRight: MicrogestureMask = 2
  public val LeftMicrogestureSwipeForward: MicrogestureMask = 4
  public val LeftMicrogestureSwipeBack: MicrogestureMask = 8
  public val LeftMicrogestureTapThumb: MicrogestureMask = 16

  /**
   * Each right flag equals its left counterpart shifted by five bits, e.g. 1 shl 5 = 32.
   */
  public val RightMicrogestureSwipeLeft: MicrogestureMask = 32
  public val RightMicrogestureSwipeRight: MicrogestureMask = 64
  public val RightMicrogestureSwipeForward: MicrogestureMask = 128
  public val RightMicrogestureSwipeBack: MicrogestureMask = 256
  public val RightMicrogestureTapThumb: MicrogestureMask = 512

  /** Mask covering all left hand microgestures. */
  public val LeftMicrogestures: Int =
      LeftMicrogestureSwipeLeft or
          LeftMicrogestureSwipeRight or
          LeftMicrogestureSwipeForward or
          LeftMicrogestureSwipeBack or
          LeftMicrogestureTapThumb

  /** Mask covering all right hand microgestures. */
  public val RightMicrogestures: Int =
      RightMicrogestureSwipeLeft or
          /**
           * The right mask sums to 992, and with the left mask of 31 it gives 1023.
           */
          RightMicrogestureSwipeRight or
          RightMicrogestureSwipeForward or
          RightMicrogestureSwipeBack or
          RightMicrogestureTapThumb

  /** Mask covering microgestures from both hands. */
  public val AllMicrogesturesMask: Int = LeftMicrogestures or RightMicrogestures
}
