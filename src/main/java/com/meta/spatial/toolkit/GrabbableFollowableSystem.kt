/*
 * Suspends following for entities while they are grabbed and restores it when they are released.
 * Each run finds entities whose Grabbable changed since the previous run and that also have a
 * Followable. It records the followable's active flag in a map when the grab starts and hands that
 * flag back once isGrabbed turns false.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

@Deprecated(
    "This system is deprecated and has been replaced by IsdkGrabbableFollowableSystem. To use this system instead, change the inputSystemType argument on VrFeature."
)
// Updates the active state of followable entities that have a grabbable component
internal class GrabbableFollowableSystem() : SystemBase() {

  /**
   * Data model version reached at the end of the previous run; it starts at 0.
   */
  private var lastUpdateVersion = 0UL
  /**
   * Entries exist only for entities that are currently grabbed.
   */
  private val followableActiveStates = HashMap<Entity, Boolean>()

  override fun execute() {
    val query =
        Query.where { changedSince(Grabbable.id, lastUpdateVersion) and has(Followable.id) }
    // Advanced right after the query is built, so later changes are picked up on the next run.
    lastUpdateVersion = EntityContext.getDataModel()!!.lastUpdateVersion
    for (entity in query.eval()) {
      val grabbable = entity.getComponent<Grabbable>()
      val followable = entity.getComponent<Followable>()
      if (grabbable.isGrabbed) {
        // Disable if grabbed
        followableActiveStates.getOrPut(entity) { followable.active }
        followable.active = false
        // Writes the edited Followable back to the entity.
        entity.setComponent(followable)
      } else if (followableActiveStates.containsKey(entity)) {
        // Re-enable once released, restoring the followable's previous active state
        resetFollowable(entity, followableActiveStates.remove(entity)!!)
      }
    }
  }

  /**
   * Runs after GrabbableSystem and before FollowableSystem.
   */
  override fun getDependencies() =
      SystemDependencies(
          mustRunBefore = mutableSetOf(SystemDependencyConfig(GrabbableSystem::class, false)),
          mustRunAfter = mutableSetOf(SystemDependencyConfig(FollowableSystem::class)),
      )
}
