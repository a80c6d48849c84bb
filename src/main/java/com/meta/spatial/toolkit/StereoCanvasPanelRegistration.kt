/*
 * Registers a panel type whose surface is drawn through a stereo canvas. For each entity, the
 * creator builds settings and makes a PanelSceneObject from them. It then wraps that panel's
 * surface in a StereoCanvasSurfaceLayer sized from the same settings and draws the first frame
 * with the renderer. Last, it hands the controller to panelSetup so that later redraws can be
 * requested.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.stereocanvas.internal.StereoCanvasSurfaceLayer

public class StereoCanvasPanelRegistration(
    registrationId: Int,
    private val settingsCreator: (Entity) -> StereoCanvasPanelSettings,
    private val renderer: StereoCanvasPanelRenderer,
    private val panelSetup:
        (
            StereoCanvasPanelController,
            PanelSceneObject,
            Entity,
        ) -> Unit =
        { _, _, _ ->
        },
) : PanelRegistration(registrationId, {}) {
  // The layer reads mediaPanel.surface, so the panel must be built first. The first render runs
  // before panelSetup, and its Boolean result is dropped.
  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject = {
      ent: Entity,
    ->
    val settings = settingsCreator(ent)
    val mediaPanel = PanelSceneObject(scene, ent, settings.toPanelConfigOptions())
    val stereoLayer =
        StereoCanvasSurfaceLayer(
            surface = mediaPanel.surface,
            layout = settings.layout,
            perEyeWidthPx = settings.perEyeWidthPx,
            perEyeHeightPx = settings.perEyeHeightPx,
            scene = scene,
            entity = ent,
            panelWidthMeters = settings.shape.widthInMeters(),
        )
    val controller = StereoCanvasPanelController(stereoLayer)
    controller.requestRender { renderer.render(ent, this) }
    panelSetup(controller, mediaPanel, ent)
    mediaPanel
  }
}
