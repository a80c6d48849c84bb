package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SystemBase

/** System that removes entities deleted from the data model and destroys their scene objects. */
class DeleteEntitiesSystem : SystemBase() {

    override fun execute() {
        // Without a data model, this frame does nothing.
        for (entity in (EntityContext.getDataModel() ?: return).deleted()) {
            deleteEntity(entity)
        }
    }

    internal fun deleteEntity(entity: Entity) {
        val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
        // getNow(null) gives null while creation is pending, so only an already created scene
        // object gets destroyed.
        val sceneObject = sceneObjectSystem.getSceneObject(entity)?.getNow(null)
        systemManager.delete(entity)
        sceneObject?.let { getScene().destroyObject(it) }
    }
}
