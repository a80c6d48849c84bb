/*
 * Gives each controller input its own bit of an Int, bits 0 through 29, so one Int can hold the
 * state of every input at once and each input can be tested with `and`. The masks below OR these
 * bits into groups by hand and by kind. The event-argument classes map a single bit back to a
 * ControllerButton.
 */
package com.meta.spatial.runtime

object ButtonBits {
  val ButtonA: Int = (1 shl 0)
  val ButtonB: Int = (1 shl 1)
  val ButtonX: Int = (1 shl 2)
  val ButtonY: Int = (1 shl 3)
  val ButtonTriggerL: Int = (1 shl 4)
  val ButtonTriggerR: Int = (1 shl 5)
  val ButtonSqueezeL: Int = (1 shl 6)
  val ButtonSqueezeR: Int = (1 shl 7)
  val ButtonThumbLL: Int = (1 shl 8)
  val ButtonThumbLR: Int = (1 shl 9)
  val ButtonThumbRL: Int = (1 shl 10)
  val ButtonThumbRR: Int = (1 shl 11)
  val ButtonThumbLU: Int = (1 shl 12)
  val ButtonThumbLD: Int = (1 shl 13)
  val ButtonThumbRU: Int = (1 shl 14)
  val ButtonThumbRD: Int = (1 shl 15)
  val ButtonThumbLClick: Int = (1 shl 16)
  val ButtonThumbRClick: Int = (1 shl 17)

  /**
   * From bit 18 up, the flags record touch or resting contact rather than presses, so pressing and
   * touching the same control set separate bits.
   */
  val ButtonThumbLTouch: Int = (1 shl 18)
  val ButtonThumbRTouch: Int = (1 shl 19)
  val ButtonATouch: Int = (1 shl 20)
  val ButtonBTouch: Int = (1 shl 21)
  val ButtonXTouch: Int = (1 shl 22)
  val ButtonYTouch: Int = (1 shl 23)
  val ButtonTriggerLTouch: Int = (1 shl 24)
  val ButtonTriggerRTouch: Int = (1 shl 25)
  val ButtonThumbLRest: Int = (1 shl 26)
  val ButtonThumbRRest: Int = (1 shl 27)
  val ButtonMenu: Int = (1 shl 28)
  val ButtonSystem: Int = (1 shl 29)

  /**
   * Worked value: bits 2, 3, 4, 6 and 16 give 4 + 8 + 16 + 64 + 65536 = 65628, and AND-ing a state
   * with this mask keeps only left-hand presses.
   */
  val LeftButtonClickMask: Int =
      ButtonX or ButtonY or ButtonTriggerL or ButtonThumbLClick or ButtonSqueezeL

  // put all subtle movement buttons here
  val LeftButtonTouchMask: Int =
      ButtonThumbLTouch or ButtonXTouch or ButtonYTouch or ButtonTriggerLTouch

  val LeftThumbMotionMask: Int =
      ButtonThumbLL or ButtonThumbLR or ButtonThumbLU or ButtonThumbLD or ButtonThumbLRest
  /**
   * Menu counts as a left-hand input here, while System goes into the right-hand mask.
   */
  val LeftButtonMask: Int =
      LeftButtonTouchMask or LeftButtonClickMask or LeftThumbMotionMask or ButtonMenu

  val RightButtonClickMask: Int =
      ButtonA or ButtonB or ButtonThumbRClick or ButtonTriggerR or ButtonSqueezeR
  val RightButtonTouchMask: Int =
      ButtonThumbRTouch or ButtonATouch or ButtonBTouch or ButtonTriggerRTouch
  val RightThumbMotionMask: Int =
      ButtonThumbRL or ButtonThumbRR or ButtonThumbRU or ButtonThumbRD or ButtonThumbRRest
  val RightButtonMask: Int =
      RightButtonTouchMask or RightButtonClickMask or RightThumbMotionMask or ButtonSystem

  /**
   * The click masks leave out the touch, rest, thumb-direction, Menu and System bits.
   */
  val AllButtonClickMask: Int = LeftButtonClickMask or RightButtonClickMask
  val AllButtonMask: Int = LeftButtonMask or RightButtonMask
}
