package com.meta.spatial.compose

import android.content.Context
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.PanelSettings
import com.meta.spatial.toolkit.SpatialActivityManager

/**
 * Used to add ComposeView to internal toolkit data structures.
 *
 * A ComposeViewPanelRegistration can be used to pass your ComposeView as well as the
 * PanelSceneObject created on behalf of your ComposeView back into your code. The compose view
 * creator builds the ComposeView for an entity, and the panel setup receives the ComposeView, the
 * created PanelSceneObject and the entity once the panel has been created.
 */
public class ComposeViewPanelRegistration(
    registrationId: Int,
    private val composeViewCreator: (Entity, Context) -> ComposeView,
    private val settingsCreator: (Entity) -> PanelSettings,
    private val panelSetupWithComposeView:
        (ComposeView, PanelSceneObject, Entity) -> Unit =
        { _, _, _ ->
        },
) :
    PanelRegistration(
        registrationId,
        {},
    ) {
  // The setup callback runs only after the panel is built. It runs only if rootView is the
  // ComposeView; otherwise requireNotNull throws IllegalArgumentException.
  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject =
      { ent: Entity ->
        val panelSettings: PanelSettings = settingsCreator(ent)

        val panel = PanelSceneObject(
          scene,
          spatialContext,
          ent,
          panelSettings.toPanelConfigOptions(),
          { context: Context ->
            val composeView = composeViewCreator(ent, context)
            // Disposes the composition when the view tree lifecycle is destroyed. That lifecycle
            // is the shared panel owner set on the next line, not the window detach.
            composeView.setViewCompositionStrategy(
              ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            // Sets the owners before the view is returned to the panel, so Compose finds them in
            // the view tree.
            SpatialActivityManager.getAppSystemActivity().attachLifecycleToRootView(composeView)
            composeView
          },
        )

        val composeView =
            requireNotNull(panel.rootView as? ComposeView) {
              "Panel rootView is not a ComposeView for entity $ent. " +
                  "Something has failed in creation of PanelDisplay."
            }
        panelSetupWithComposeView(composeView, panel, ent)

        panel
      }
}
