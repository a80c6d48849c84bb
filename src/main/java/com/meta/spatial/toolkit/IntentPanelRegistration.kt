package com.meta.spatial.toolkit

import android.content.Intent
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * Panel content comes from an Intent. The empty lambda given to the base class is not used by this
 * panelCreator.
 */
class IntentPanelRegistration(
    registrationId: Int,
    private val intentCreator: (Entity) -> Intent,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> }
) :
    PanelRegistration(
        registrationId,
        {},
    ) {
  /**
   * Returns a function that creates a [PanelSceneObject] for a given [Entity].
   *
   * @param scene The [Scene] to which the [PanelSceneObject]s will be added.
   */
  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject {
    // intentCreator and settingsCreator run again for every entity a panel is created for.
    return { ent: Entity ->
      val intent: Intent = intentCreator(ent)
      val panelSettings: PanelSettings = settingsCreator(ent)
      val obj =
          PanelSceneObject(
              scene,
              spatialContext,
              intent,
              ent,
              panelSettings.toPanelConfigOptions(),
          )
      // panelSetup runs after construction, so it gets the finished object. The default does
      // nothing.
      panelSetup(obj, ent)
      obj
    }
  }
}
