package com.meta.spatial.toolkit

import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * PanelRegistration variant that wires an XML-inflated layout as the panel view.
 *
 * Consumers provide:
 * - registrationId: id used to associate this registration
 * - layoutIdCreator: lambda to return the R.layout.* id based on the entity
 * - settingsCreator: lambda to produce PanelSettings per entity
 * - panelSetupWithRootView: optional hook to set up the rootView after it is created.
 */
class LayoutXMLPanelRegistration(
    registrationId: Int,
    private val layoutIdCreator: (Entity) -> Int,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetupWithRootView: (rootView: View, panelSceneObject: PanelSceneObject, panelEntity: Entity) -> Unit =
        { _, _, _ -> },
) : PanelRegistration(registrationId, {}) {

  // Returns a factory: each call builds a fresh panel for one entity, calling layoutIdCreator and
  // then settingsCreator once each.
  override fun panelCreator(
      scene: Scene,
      spatialContext: SpatialContext,
  ): (Entity) -> PanelSceneObject {
    return { entity: Entity ->
      val layoutId = layoutIdCreator(entity)
      val settings = settingsCreator(entity)

      val panelScene =
          PanelSceneObject(
              scene,
              spatialContext,
              layoutId,
              entity,
              settings.toPanelConfigOptions(),
          )

      // Validate that rootView was created successfully before accessing it
      val rootView = panelScene.rootView
      // Throws IllegalArgumentException on a null root view, so panelSetupWithRootView only ever
      // receives a real view and no half-built panel is returned.
      requireNotNull(rootView) {
        "Panel rootView is null for entity $entity with layoutId $layoutId. " +
            "Something has failed in creation of PanelDisplay."
      }

      // Invoke setup hook with the rootView
      panelSetupWithRootView(rootView, panelScene, entity)

      // Returned only after the setup hook has run on its root view.
      panelScene
    }
  }
}
