/*
 * Calls networkingTick on the supplied SpatialInterface each time this system executes.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase

class NetworkingTickSystem(val spatial: SpatialInterface) : SystemBase() {
  override fun execute() {
    spatial.networkingTick()
  }
}
