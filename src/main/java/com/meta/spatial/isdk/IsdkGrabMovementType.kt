package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStrip

/** Movement behavior types for grabbed objects in the ISDK system. */
@DoNotStrip
enum class IsdkGrabMovementType {
  /**
   * Declaration order fixes each constant's ordinal, so reordering changes it.
   */
  Direct,
  Billboard,
  AxialBillboard,
  None
}
