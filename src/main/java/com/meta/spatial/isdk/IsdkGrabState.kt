package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStrip

/** Grab states for objects in the IsdkGrab system. */
@DoNotStrip
enum class IsdkGrabState {
  /**
   * Declaration order fixes ordinals, so NotGrabbed is ordinal 0.
   */
  NotGrabbed,
  Grabbed
}
