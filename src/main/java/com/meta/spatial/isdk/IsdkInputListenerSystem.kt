/*
 * Attaches one shared InputListener to the scene objects of entities that have a Panel or an
 * IsdkGrabbable component. It first covers every matching entity when the listener is set, then
 * entities whose components changed on each execute. A per-entity token map lets each re-attach
 * remove the earlier registration, so registrations are replaced rather than stacked.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem

internal class IsdkInputListenerSystem : SystemBase() {

  private var inputListener: InputListener? = null
  /**
   * Holds the token from addInputListener for each entity, which is needed to remove that
   * registration later.
   */
  private val entityToListenerToken = mutableMapOf<Entity, Long>()

  fun setInputListener(inputListener: InputListener) {
    this.inputListener = inputListener
    // Configure existing entities with Panel and IsdkGrabbable:
    val q = Query.where { has(Panel.id).or(has(IsdkGrabbable.id)) }
    for (entity in q.eval()) {
      setInputListenerForEntity(entity, inputListener)
    }
  }

  override fun execute() {
    val listener = inputListener
    // Nothing is attached until setInputListener has supplied a listener.
    if (listener != null) {
      // Configure any changed entities:
      val q = Query.where { changed(Panel.id, IsdkGrabbable.id) }
      for (change in q.eval()) {
        setInputListenerForEntity(change, listener)
      }
    }
  }

  private fun setInputListenerForEntity(entity: Entity, listener: InputListener) {
    val sceneObject =
        systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity) ?: return
    sceneObject.thenAccept { so ->
      entityToListenerToken.remove(entity)?.let { token ->
        so.removeInputListener(token)
      }
      val newToken = so.addInputListener(listener)
      entityToListenerToken[entity] = newToken
    }
  }
}
