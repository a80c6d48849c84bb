/*
 * Turns off an entity's Followable while its IsdkGrabbable is grabbed and restores it when the
 * grab ends. Each pass visits only entities with Followable whose IsdkGrabbable changed since the
 * previous pass, and it remembers each entity's earlier active flag in a map until the grab ends.
 * It runs after FollowableSystem and before IsdkSystem.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.toolkit.Followable
import com.meta.spatial.toolkit.FollowableSystem
import com.meta.spatial.toolkit.resetFollowable

public class IsdkGrabbableFollowableSystem : SystemBase() {
    /**
     * Data-model version from the previous pass; starting at 0 makes the first pass see every
     * grabbable.
     */
    private var lastUpdateVersion = 0UL
    /**
     * Holds an entity only between the pass that sees it grabbed and the pass that sees it
     * released.
     */
    private val followableActiveStates = HashMap<Entity, Boolean>()

    override fun execute() {
        val query =
            Query.where { changedSince(IsdkGrabbable.id, lastUpdateVersion).and(has(Followable.id)) }
        // Taken before eval so that the next pass picks up only changes made after this point.
        lastUpdateVersion = EntityContext.getDataModel()!!.lastUpdateVersion

        for (entity in query.eval()) {
            val isdkGrabbable = entity.getComponent<IsdkGrabbable>()
            val followable = entity.getComponent<Followable>()

            if (isdkGrabbable.grabState == IsdkGrabState.Grabbed) {
                // If the object is being grabbed store the active state and disable the followable
                followableActiveStates.getOrPut(entity) { followable.active }
                followable.active = false
                // Writes the modified copy back so the disabled flag takes effect.
                entity.setComponent(followable)
            } else if (followableActiveStates.containsKey(entity)) {
                // If the object is not grabbed and the entity's followable active state has been stored, reset the followable
                resetFollowable(entity, followableActiveStates.remove(entity)!!)
            }
        }
    }

    override fun getDependencies(): SystemDependencies =
        SystemDependencies(
            mustRunBefore = mutableSetOf(SystemDependencyConfig(IsdkSystem::class, false)),
            mustRunAfter = mutableSetOf(SystemDependencyConfig(FollowableSystem::class)),
        )
}
