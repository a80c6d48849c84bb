package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

/** Triggers the scene update tick time on each execution. */
class SceneUpdateTickTimeSystem(val spatial: SpatialInterface) : SystemBase() {

  /**
   * Calls the scene update tick once per system execution.
   */
  override fun execute() {
    spatial.sceneUpdateTickTime()
  }
}
