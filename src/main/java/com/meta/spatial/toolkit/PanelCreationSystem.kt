/*
 * Each frame, builds a panel scene object for every entity whose Panel component changed, using
 * the creator registered under that panel's registration id, and completes that entity's
 * scene-object future in SceneObjectSystem with it. Entities handled this way are tracked in
 * panelEntities_, which delete, destroy and forEachPanel all walk. A finished panel already on the
 * entity is destroyed before its replacement is built. Both delete and destroy take the future out
 * of SceneObjectSystem, destroy any completed object and cancel the future.
 */
package com.meta.spatial.toolkit

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.PanelSceneObject
import java.util.concurrent.CompletableFuture

/**
 * A system that invokes the panel creator for every entity whose Panel component changed.
 * @hide
 */
internal class PanelCreationSystem(val panelCreator: HashMap<Int, (Entity) -> PanelSceneObject>) :
    SystemBase() {
  /**
   * Entities that passed through execute; a set, so a panel rebuilt for the same entity is kept
   * once.
   */
  private val panelEntities_ = mutableSetOf<Entity>()

  companion object {
    private const val TAG = "PanelCreationSystem"
  }

  override fun execute() {
    val uncreatedPanelEntities =
        Query.where { changed(Panel.id) }.eval()
    val sceneObjectSystem_ = systemManager.findSystem<SceneObjectSystem>()
    for (entity in uncreatedPanelEntities) {
      val panel = entity.getComponent<Panel>()
      // Without this check, getValue below would throw a less helpful NoSuchElementException for
      // an unregistered id.
      if (!panelCreator.containsKey(panel.panelRegistrationId)) {
        throw java.lang.RuntimeException(
            "No panel creator found for key \"${panel.panelRegistrationId}\". Please make sure you have set up a PanelRegistration before creating using a Panel component with this key (probably in your onCreate()).")
      }
      var existingSceneObject = sceneObjectSystem_.getSceneObject(entity)
      // Only a completed future is inspected, so getNow(null) returns the built object rather than
      // null.
      if (existingSceneObject != null && existingSceneObject.isDone) {
        var existingPanel = existingSceneObject.getNow(null)
        if (existingPanel is PanelSceneObject) {
          Log.i(
              TAG,
              "Destroying the current panel for entity ${entity.id} before creating a new one")
          existingPanel.destroy()
        }
      }
      val o = sceneObjectSystem_.replaceOrReuseSceneObjectFuture(entity)
      // The creator runs synchronously here, and anyone waiting on the entity's future receives
      // its result.
      o.complete(panelCreator.getValue(panel.panelRegistrationId)(entity))
      panelEntities_.add(entity)
    }
  }

  /** @hide */
  override fun delete(ent: Entity) {
    val sceneObjectSystem_ = systemManager.findSystem<SceneObjectSystem>()
    val sceneObject = sceneObjectSystem_.getSceneObject(ent)
    sceneObjectSystem_.removeSceneObject(ent)
    if (sceneObject != null) {
      // getNow(null) yields null while the future is still pending, so only an object that was
      // actually built gets destroyed.
      sceneObject.getNow(null)?.destroy()
    }
    // cancel(false) ends a future that is still pending without interrupting; on an already
    // completed future it has no effect.
    sceneObject?.cancel(false)
    panelEntities_.remove(ent)
  }

  /** @hide */
  override fun destroy() {
    val sceneObjectSystem_ = systemManager.findSystem<SceneObjectSystem>()
    for (entity in panelEntities_) {
      val sceneObject = sceneObjectSystem_.getSceneObject(entity)
      sceneObjectSystem_.removeSceneObject(entity)
      if (sceneObject != null) {
        sceneObject.getNow(null)?.destroy()
      }
      sceneObject?.cancel(false)
    }
    panelEntities_.clear()
    // The tracked set is emptied before the base teardown runs.
    super<SystemBase>.destroy()
  }

  fun forEachPanel(action: (Entity, CompletableFuture<PanelSceneObject>) -> Unit) {
    val sceneObjectSystem_ = systemManager.findSystem<SceneObjectSystem>()
    for (entity in panelEntities_) {
      val sceneObject = sceneObjectSystem_.getSceneObject(entity)
      // Entities whose scene object is no longer in SceneObjectSystem are skipped silently.
      if (sceneObject != null) {
        @Suppress("UNCHECKED_CAST") action(entity, sceneObject as CompletableFuture<PanelSceneObject>)
      }
    }
  }
}
