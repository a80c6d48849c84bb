/*
 * Builds panels whose content is a Surface rather than a View: for each entity it derives
 * settings, creates the PanelSceneObject, passes its surface to the consumer and then runs an
 * optional setup callback.
 */
package com.meta.spatial.toolkit

import android.view.Surface
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

class VideoSurfacePanelRegistration(
    registrationId: Int,
    private val surfaceConsumer: (Entity, Surface) -> Unit,
    private val settingsCreator: (Entity) -> MediaPanelSettings,
    private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> },
) : PanelRegistration(registrationId, {}) {
  // The surface reaches surfaceConsumer before panelSetup runs.
  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject = { ent: Entity ->
    val settings = settingsCreator(ent)
    val panel = PanelSceneObject(scene, ent, settings.toPanelConfigOptions())
    surfaceConsumer(ent, panel.surface)
    panelSetup(panel, ent)
    panel
  }
}
