package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

/**
 * Processes the pending listeners of the data model on every execution.
 */
public class ProcessListenersSystem(public val spatial: SpatialInterface) : SystemBase() {
  /**
   * Flushes the listeners queued on the data model, once per execution.
   */
  override fun execute() {
    spatial.dataModel.processListeners()
  }
}
