/*
 * Pushes changed MeshMaterialOverrides onto each entity's mesh, setting albedo colors on the
 * chosen materials once the scene object is ready.
 */
package com.meta.spatial.toolkit

import android.graphics.Color
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

class MeshMaterialOverridesSystem : SystemBase() {
  override fun execute() {
    val entities = Query.where { changed(MeshMaterialOverrides.id) }.eval()
    for (entity in entities) {
      val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
      val sceneObject = sceneObjectSystem.getSceneObject(entity) ?: continue
      val overrides =
          entity.getComponent<MeshMaterialOverrides>()
      // The range is empty when size is 0.
      for (i in 0..overrides.size - 1) {
        // Runs when the scene object future completes; it skips a mesh that is missing or lacks
        // that material.
        sceneObject.thenAccept { sceneObject ->
          val mesh = sceneObject.mesh ?: return@thenAccept
          val material = mesh.getMaterial(overrides.materials[i]!!) ?: return@thenAccept
          material.setAlbedoColor(Color.valueOf(overrides.colors[i]!!))
        }
      }
    }
  }
}
