/*
 * Each execution forwards to the spatial interface's data-model tick and keeps no state of its
 * own.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class TickDataModelSystem(val spatial: SpatialInterface) : SystemBase() {

  override fun execute() {
    spatial.tickDataModel()
  }
}
