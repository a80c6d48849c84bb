/*
 * Wraps the HitInfo of a hover update in an event named "hover_move". fromHitInfo is a plain
 * forwarding factory and maps no button bits.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

@Suppress("Unused")
class ButtonHoverMoveEventArgs(val hitInfo: HitInfo, dataModel: DataModel) :
    EventArgs(EVENT_NAME, dataModel) {
  companion object {
    const val EVENT_NAME = "hover_move"

    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel): ButtonHoverMoveEventArgs {
      return ButtonHoverMoveEventArgs(hitInfo, dataModel)
    }
  }
}
