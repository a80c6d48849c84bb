/*
 * Each execution ticks transforms on the spatial interface, passing applyScale (false by default)
 * as read at call time.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class TickTransformSystem(val spatial: SpatialInterface) : SystemBase() {

  var applyScale = false

  override fun execute() {
    spatial.tickTransformSystem(applyScale)
  }
}
