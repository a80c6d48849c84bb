/*
 * Carries only whether a hover starts or ends, with no hit result, as the event named "hover".
 * fromHitInfo just forwards both arguments to the constructor.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

@Suppress("Unused")
class ButtonHoverEventArgs(val isStart: Boolean, dataModel: DataModel) :
    EventArgs(EVENT_NAME, dataModel) {
  companion object {
    const val EVENT_NAME = "hover"

    fun fromHitInfo(isStart: Boolean, dataModel: DataModel): ButtonHoverEventArgs {
      return ButtonHoverEventArgs(isStart, dataModel)
    }
  }
}
