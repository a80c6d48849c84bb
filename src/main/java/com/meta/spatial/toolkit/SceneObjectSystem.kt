/*
 * Keeps a concurrent map from entities to futures of their scene objects, so callers can get a
 * scene object that may still be under construction. Producers store futures through
 * addSceneObject or replaceOrReuseSceneObjectFuture. getSceneObject returns the stored future, or,
 * when the entity carries a registered component type, inserts an empty future for a producer to
 * complete later. Deleting an entity drops its entry.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.SceneObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class SceneObjectSystem() : SystemBase() {

  private val registeredSceneObjects: MutableMap<Entity, CompletableFuture<SceneObject>> =
      ConcurrentHashMap()

  private val registeredComponentTypes: MutableSet<Int> = ConcurrentHashMap.newKeySet()

  fun registerComponentType(componentId: Int) {
    registeredComponentTypes.add(componentId)
  }

  fun addSceneObject(entity: Entity, sceneObjectFuture: CompletableFuture<SceneObject>) {
    registeredSceneObjects[entity] = sceneObjectFuture
  }

  fun removeSceneObject(entity: Entity) {
    registeredSceneObjects.remove(entity)
  }

  fun getSceneObject(entity: Entity): CompletableFuture<SceneObject>? {
    registeredSceneObjects[entity]?.let {
      // if we have a scene object, we return it.
      return it
    } ?: run {
      // otherwise, we look through the registered component types to see if such a component exists
      // on the entity. If so, we return its scene object.
      for (componentId in registeredComponentTypes) {
        if (entity.dataModel.hasKey(entity.id, componentId)) {
          val future = CompletableFuture<SceneObject>()
          // putIfAbsent keeps a future another thread stored first, so every caller for one entity
          // shares the same future; the first matching component ends the search.
          val existing = registeredSceneObjects.putIfAbsent(entity, future)
          if (existing == null) {
            return future
          } else {
            return existing
          }
        }
      }
    }
    return null
  }

  fun replaceOrReuseSceneObjectFuture(entity: Entity): CompletableFuture<SceneObject> {
    val existingFuture = registeredSceneObjects[entity]
    // A pending future is reused so its existing waiters still get the result; a done future,
    // whether completed, failed or cancelled, is swapped for a fresh one.
    if (existingFuture != null && !existingFuture.isDone) {
      return existingFuture
    }
    val newFuture = CompletableFuture<SceneObject>()
    registeredSceneObjects[entity] = newFuture
    return newFuture
  }

  override fun execute() {}

  override fun delete(entity: Entity) {
    removeSceneObject(entity)
  }
}
