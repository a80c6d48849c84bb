/*
 * Builds panels backed by an Android View made per entity, then passes the root view and panel to
 * an optional setup hook.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

class ViewPanelRegistration(
    registrationId: Int,
    private val dynamicViewCreator: (Entity, Context) -> View,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetupWithRootView: (View, PanelSceneObject, Entity) -> Unit = { _, _, _ -> },
) : PanelRegistration(registrationId, {}) {
  // The view factory is wrapped so the runtime can call it with its own Context while ent stays
  // bound; if the panel ends up without a rootView, require throws IllegalArgumentException and no
  // panel is returned.
  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject = { ent: Entity ->
    val settings = settingsCreator(ent)
    val rootViewCreator = { context: Context -> dynamicViewCreator(ent, context) }
    val panel =
        PanelSceneObject(
            scene,
            spatialContext,
            ent,
            settings.toPanelConfigOptions(),
            rootViewCreator,
        )
    val rootView = panel.rootView
    require(rootView != null) {
      "Panel rootView is null for entity $ent with dynamic view creation. " +
          "Something has failed in creation of PanelDisplay."
    }
    panelSetupWithRootView(rootView, panel, ent)
    panel
  }
}
