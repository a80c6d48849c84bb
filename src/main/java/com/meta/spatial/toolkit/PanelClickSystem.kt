/*
 * Turns a PanelClickState entity into a synthetic button press and release that goes to every
 * panel. On a PRESS_DOWN phase it sends ButtonA input to all panels and switches the state to
 * RELEASE. On a later execute in any other phase except NONE, it sends input with no buttons and
 * destroys the click entity. Panels are reached through PanelCreationSystem, which is declared as
 * a dependency.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo

public class PanelClickSystem : SystemBase() {
  public override fun execute() {
    var localTemplate: ClickState = ClickState.NONE
    var clickEntity: Entity = Entity.nullEntity()

    // If several entities match, the last one visited sets the phase and is the one updated.
    Query.where { has(PanelClickState.id) }.eval().forEach { self ->
      clickEntity = self
      val clickState: PanelClickState = self.getComponent<PanelClickState>()
      localTemplate = clickState.clickState
    }

    // stop early if we're not clicking
    if (localTemplate == ClickState.NONE) {
      return
    }

    // send a button press to every panel
    if (localTemplate == ClickState.PRESS_DOWN) {
      (systemManager.findSystem<PanelCreationSystem>()).forEachPanel { entity, panelSceneObject ->
        panelSceneObject.getNow(null)?.onInput(HitInfo(entity, 0L, meshElementId, nodeId, distance,
            point, Vector3(1.0f, 0.0f, 0.0f), textureCoordinate), Entity(srcId), changed,
            ButtonBits.ButtonA, downTime)
      }

      clickEntity.setComponent(PanelClickState(ClickState.RELEASE))
    } else {
      (systemManager.findSystem<PanelCreationSystem>()).forEachPanel { entity, panelSceneObject ->
        panelSceneObject.getNow(null)?.onInput(HitInfo(entity, 0L, meshElementId, nodeId, distance,
            point, Vector3(1.0f, 0.0f, 0.0f), textureCoordinate), Entity(srcId), changed, 0,
            downTime)
      }

      val next = ClickState.NONE
      // Destroying the entity ends the click, so later executes return at the NONE check.
      clickEntity.destroy()
    }
  }

  public val clickState: ClickState = ClickState.NONE

  public override fun getDependencies(): SystemDependencies {
    return SystemDependencies(mutableSetOf(SystemDependencyConfig(PanelCreationSystem::class)))
  }
}
