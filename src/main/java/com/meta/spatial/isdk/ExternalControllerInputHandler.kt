package com.meta.spatial.isdk

import com.meta.spatial.core.Entity

/**
 * Controller input state shared between [IsdkSystem] and another input system (the VR feature
 * hands in its locomotion system). While [areControllersInUse] is true, IsdkSystem processes no
 * new input; it reports each controller that is selecting or scrolling a UI element through
 * [setControllerInputResult], so the other system leaves that input alone.
 */
interface ExternalControllerInputHandler {
  fun areControllersInUse(): Boolean

  fun setControllerInputResult(entity: Entity, isControllerInput: Boolean)
}
