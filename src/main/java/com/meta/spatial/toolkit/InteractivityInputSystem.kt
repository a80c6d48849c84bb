/*
 * Turns pointer input on entities' scene objects into interactivity events, driven by the
 * InteractivityInput component. Each execute() pass visits only entities whose component changed,
 * attaching a listener when enabled and detaching it otherwise; delete() also detaches. A listener
 * token is kept per entity so that a later change can remove exactly the listener added before.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.SceneObject

/**
 * A system that converts user input wherever the user interacts with a sceneObject into
 * interactivity events.
 *
 * @property entityToListenerToken The mapping between entities and their respective
 *   [InputListener]s.
 * @see InteractivityInput
 */
class InteractivityInputSystem : SystemBase() {
  private val entityToListenerToken: MutableMap<Entity, Long> = mutableMapOf()

  override fun execute() {
    for (entity in Query.where { changed(InteractivityInput.id) }.eval()) {
      // The component is read into a pooled instance borrowed for this entity id; a null read
      // skips the entity.
      val componentId: Int =
          requireNotNull(EntityContext.getComponentManager())
              .typeID(InteractivityInput::class)
      (entity.tryReadIntoComponent(
              entity.dataModel
                  .getOrCreatePool(InteractivityInput::class)
                  .borrow(entity.id),
              componentId,
              ) as InteractivityInput?)
          ?.apply {
            if (enabled) {
              attachListener(entity)
            } else {
              removeListener(entity)
            }
          }
    }
  }

  private fun attachListener(entity: Entity) {
    // Removes any earlier listener first, so repeated enable changes leave one listener rather
    // than a stack; the new token is stored only once the scene object resolves.
    val getObj: (SceneObject) -> Unit = { obj: SceneObject ->
      val prevToken = entityToListenerToken.remove(entity)
      prevToken?.let { obj.removeInputListener(it) }
      entityToListenerToken[entity] =
          obj.addInputListener(
              object : InputListener {
                override fun onHoverStart(receiver: SceneObject, sourceOfInput: Entity) {
                  receiver.fireInteractivityEvent("__hover:0")
                }

                override fun onHoverStop(receiver: SceneObject, sourceOfInput: Entity) {
                  receiver.fireInteractivityEvent("__unhover:0")
                }

                override fun onClick(
                    receiver: SceneObject,
                    hitInfo: HitInfo,
                    sourceOfInput: Entity,
                ) {
                  // The event carries the hit node id, so a click on node 5 fires "__select:5",
                  // while hover events always use 0.
                  receiver.fireInteractivityEvent("__select:${hitInfo.nodeId}")
                }
              },
          )
    }
    systemManager
        .findSystem<SceneObjectSystem>()
        .getSceneObject(entity)
        ?.thenAccept { getObj(it) }
  }

  private fun removeListener(entity: Entity) {
    // The map entry is dropped at once, but the listener leaves the object only when the scene
    // object future completes; with no stored token nothing happens.
    val token = entityToListenerToken.remove(entity)
    token?.let {
      systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)?.let { sceneObject ->
        sceneObject.thenAccept { obj: SceneObject -> obj.removeInputListener(it) }
      }
    }
  }

  override fun delete(entity: Entity) {
    removeListener(entity)
  }
}
