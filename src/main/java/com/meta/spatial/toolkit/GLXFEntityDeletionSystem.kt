package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase

// When a GLXF entity is deleted, its deleted children are also handed to
//   `DeleteEntitiesSystem`, unless they were already deleted in this frame.
class GLXFEntityDeletionSystem(val glXFManager: GLXFManager) : SystemBase() {
  private val deletedSet = mutableSetOf<Entity>()

  override fun execute() {
    deletedSet.clear() // Clear deleted entities set each frame.
  }

  override fun delete(entity: Entity) {
    // The entity is marked before the manager call, so an entity passed to delete() again in the
    // same frame is handled only once.
    if (!deletedSet.contains(entity)) {
      deletedSet.add(entity)
      val children = glXFManager.deleteGLXFEntityAndGetDeletedChildren(entity)
      for (child in children) {
        if (!deletedSet.contains(child)) {
          systemManager.findSystem(DeleteEntitiesSystem::class).deleteEntity(child)
        }
      }
    }
  }
}
