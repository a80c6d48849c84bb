/*
 * Wraps a HitInfo in an event named "buttonclick". Unlike the press and release events, it names
 * no button, and fromHitInfo only calls the constructor.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EventArgs

class ButtonClickEventArgs(val hitInfo: HitInfo, dataModel: DataModel) :
    EventArgs(EVENT_NAME, dataModel) {
  companion object {
    const val EVENT_NAME = "buttonclick"

    fun fromHitInfo(hitInfo: HitInfo, dataModel: DataModel): ButtonClickEventArgs {
      return ButtonClickEventArgs(hitInfo, dataModel)
    }
  }
}
