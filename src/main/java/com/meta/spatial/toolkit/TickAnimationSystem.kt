/*
 * Advances the spatial interface's animations each time the system executes, and declares its
 * ordering against two other tick systems.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

class TickAnimationSystem(val spatial: SpatialInterface) : SystemBase() {

  override fun execute() {
    spatial.tickAnimation()
  }

  override fun getDependencies(): SystemDependencies? {
    // The first set names SceneUpdateTickTimeSystem and the second names TickTransformSystem, so
    // swapping them changes the declared ordering.
    return SystemDependencies(
        mutableSetOf(SystemDependencyConfig(SceneUpdateTickTimeSystem::class)),
        mutableSetOf(SystemDependencyConfig(TickTransformSystem::class)),
    )
  }
}
