/*
 * Builds the argument for a button-release event named "buttonrelease", pairing the hit result
 * with the released button. It uses the same bit-to-button table as the press event, so both
 * events report the same ControllerButton for a given flag.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

class ButtonReleaseEventArgs(
    val hitInfo: HitInfo,
    val button: ControllerButton,
    dataModel: DataModel
) : EventArgs(EVENT_NAME, dataModel) {
  companion object {
    const val EVENT_NAME = "buttonrelease"

    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel, changed: Int): ButtonReleaseEventArgs {
      return ButtonReleaseEventArgs(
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
            // The hand comes first and the direction second: ThumbLL (bit 8) is LeftThumbLeft, and
            // ThumbRR (bit 11) is RightThumbRight.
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
            ButtonBits.ButtonThumbLRest -> ControllerButton.LeftThumbRest
            ButtonBits.ButtonThumbRRest -> ControllerButton.RightThumbRest
            // The last two bits, 28 and 29, map to MenuButton and SystemButton, which closes the
            // 30 flags.
            ButtonBits.ButtonMenu -> ControllerButton.MenuButton
            ButtonBits.ButtonSystem -> ControllerButton.SystemButton
            else -> TODO("unhandled changed value $changed")
          },
          dataModel)
    }
  }
}
