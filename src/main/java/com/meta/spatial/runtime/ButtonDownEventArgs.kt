/*
 * Builds the argument for a button-press event named "buttondown", carrying the hit result and the
 * pressed button. fromHitInfo turns one ButtonBits flag into the matching ControllerButton, so a
 * caller must isolate a single changed bit before calling it.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

public class ButtonDownEventArgs(
    public val hitInfo: HitInfo,
    public val button: ControllerButton,
    dataModel: DataModel
) : EventArgs(EVENT_NAME, dataModel) {
  companion object {
    public const val EVENT_NAME: String = "buttondown"

    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel, changed: Int): ButtonDownEventArgs {
      return ButtonDownEventArgs(
          hitInfo,
          when (changed) {
            ButtonBits.ButtonA -> ControllerButton.A
            ButtonBits.ButtonB -> ControllerButton.B
            ButtonBits.ButtonX -> ControllerButton.X
            ButtonBits.ButtonY -> ControllerButton.Y
            ButtonBits.ButtonTriggerL -> ControllerButton.LeftTrigger
            ButtonBits.ButtonTriggerR -> ControllerButton.RightTrigger
            ButtonBits.ButtonSqueezeL -> ControllerButton.LeftSqueeze
            ButtonBits.ButtonSqueezeR -> ControllerButton.RightSqueeze
            // Thumb-direction bits name the hand first and the direction second: ThumbLR (bit 9)
            // becomes LeftThumbRight, and ThumbRL (bit 10) becomes RightThumbLeft.
            ButtonBits.ButtonThumbLL -> ControllerButton.LeftThumbLeft
            ButtonBits.ButtonThumbLR -> ControllerButton.LeftThumbRight
            ButtonBits.ButtonThumbRL -> ControllerButton.RightThumbLeft
            ButtonBits.ButtonThumbRR -> ControllerButton.RightThumbRight
            ButtonBits.ButtonThumbLU -> ControllerButton.LeftThumbUp
            ButtonBits.ButtonThumbLD -> ControllerButton.LeftThumbDown
            ButtonBits.ButtonThumbRU -> ControllerButton.RightThumbUp
            ButtonBits.ButtonThumbRD -> ControllerButton.RightThumbDown
            ButtonBits.ButtonThumbLClick -> ControllerButton.LeftThumbClick
            ButtonBits.ButtonThumbRClick -> ControllerButton.RightThumbClick
            ButtonBits.ButtonThumbLTouch -> ControllerButton.LeftThumbTouch
            ButtonBits.ButtonThumbRTouch -> ControllerButton.RightThumbTouch
            ButtonBits.ButtonATouch -> ControllerButton.ATouch
            ButtonBits.ButtonBTouch -> ControllerButton.BTouch
            ButtonBits.ButtonXTouch -> ControllerButton.XTouch
            ButtonBits.ButtonYTouch -> ControllerButton.YTouch
            ButtonBits.ButtonTriggerLTouch -> ControllerButton.LeftTriggerTouch
            ButtonBits.ButtonTriggerRTouch -> ControllerButton.RightTriggerTouch
            // Rest, Menu and System are mapped too, so each of the 30 flags in ButtonBits has
            // exactly one branch.
            ButtonBits.ButtonThumbLRest -> ControllerButton.LeftThumbRest
            ButtonBits.ButtonThumbRRest -> ControllerButton.RightThumbRest
            ButtonBits.ButtonMenu -> ControllerButton.MenuButton
            ButtonBits.ButtonSystem -> ControllerButton.SystemButton
            else -> TODO("unhandled changed value $changed")
          },
          dataModel)
    }
  }
}
