package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * Registers an activity-backed panel; the activity class and panel settings are created per entity.
 *
 * @see [com.meta.spatial.core.Entity] for details on how to use Entities in your app.
 */
public class ActivityPanelRegistration(
    registrationId: Int,
    private val classIdCreator: (Entity) -> Class<*>,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> },
) : PanelRegistration(registrationId, {}) {
  // Class and settings are derived from the entity each time a panel is created. panelSetup runs
  // only after the PanelSceneObject exists and does nothing by default.
  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject = { ent ->
      val c = classIdCreator(ent)
      val settings = settingsCreator(ent)
      PanelSceneObject(scene, spatialContext, c, ent, settings.toPanelConfigOptions()).also { panelSetup(it, ent) }
  }
}
