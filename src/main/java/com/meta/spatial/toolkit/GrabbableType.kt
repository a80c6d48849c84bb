/*
 * Lists the grab modes that a Grabbable's type attribute may hold.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class GrabbableType {
  FACE,
  PIVOT_Y,
}
