/*
 * System that pushes each entity's Scale component onto its scene object when Scale, Mesh or Panel
 * changes, unless TickTransformSystem already applies scale.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig

class ScaleSystem() : SystemBase() {

    override fun getDependencies(): SystemDependencies {
        val dep = mutableSetOf<SystemDependencyConfig>(SystemDependencyConfig(MeshCreationSystem::class, false))
        return SystemDependencies(mustRunBefore = dep)
    }

    override fun execute() {
        val tts = systemManager.tryFindSystem<TickTransformSystem>()
        // A missing TickTransformSystem yields null, which is not true, so scaling proceeds here.
        if (tts?.applyScale == true) {
            // The transform system already applies the scale.
            return
        }

        for (ent in Query.where { has(Scale.id) and changed(Scale.id, Mesh.id, Panel.id) }.eval()) {
            val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
            val sceneObject = sceneObjectSystem.getSceneObject(ent)
            // The scale is read when the scene object future completes; a null future skips the
            // entity.
            sceneObject?.thenAccept { so -> so.setScale(ent.getComponent<Scale>().scale) }
        }
    }
}
