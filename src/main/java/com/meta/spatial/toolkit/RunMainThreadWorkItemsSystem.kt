/*
 * A system that, on every execute, runs the spatial interface's main-thread work items.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class RunMainThreadWorkItemsSystem(val spatial: SpatialInterface) : SystemBase() {

  override fun execute() {
    spatial.runMainThreadWorkItems()
  }
}
