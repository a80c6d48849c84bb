/*
 * Hides an entity's scene object depending on whether the entity is local and which
 * CreatorVisibility state it holds. On each execute pass it queries entities carrying
 * CreatorVisibility whose CreatorVisibility, Mesh or Visible component changed, looks up their
 * scene object through SceneObjectSystem and sets visibility once that object's future completes.
 * It declares VisibleSystem and MeshCreationSystem as dependencies.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

/** Manage visibility based on isLocal status. */
class CreatorVisibilitySystem : SystemBase() {

    override fun getDependencies(): SystemDependencies =
        SystemDependencies(
            mutableSetOf(
                SystemDependencyConfig(VisibleSystem::class),
                SystemDependencyConfig(MeshCreationSystem::class)))

    override fun execute() {
        for (entity in
            Query.where {
                  // A change to Mesh or Visible re-selects the entity, so hiding is applied again
                  // after those components change.
                  changed(CreatorVisibility.id, Mesh.id, Visible.id).and(has(CreatorVisibility.id))
                }
                .eval()) {
            val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
            val c = entity.getComponent<CreatorVisibility>()
            when (c.state) {
                CreatorVisibilityState.CREATOR_ONLY_VISIBLE -> {
                    if (!entity.isLocal()) {
                        // The code only ever sets visibility to false. If there is no scene
                        // object, the safe call skips the entity.
                        sceneObjectSystem.getSceneObject(entity)?.thenAccept { it.setIsVisible(false) }
                    }
                }
                CreatorVisibilityState.CREATOR_ONLY_INVISIBLE -> {
                    if (entity.isLocal()) {
                        sceneObjectSystem.getSceneObject(entity)?.thenAccept { it.setIsVisible(false) }
                    }
                }
            }
        }
    }
}
