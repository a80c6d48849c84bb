/*
 * Builds panels whose whole content is one full-size SurfaceView and hands that view's Surface to
 * a caller-supplied consumer. For each entity, the function returned by panelCreator gets settings
 * from settingsCreator and turns them into PanelConfigOptions. It then builds the
 * PanelSceneObject, takes the SurfaceView out of its rootView and registers a SurfaceHolder
 * callback before calling panelSetup. surfaceConsumer runs only when the surface is created, not
 * while the panel is built.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.LinearLayout
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.Scene

/**
 * Registration for a surface panel (panel with a single surface view).
 */
public class ReadableVideoSurfacePanelRegistration(
  registrationId: Int,

  private val surfaceConsumer: (Entity, Surface) -> Unit,
  private val settingsCreator: (Entity) -> ReadableMediaPanelSettings,
  private val panelSetup: (PanelSceneObject, Entity) -> Unit = { _, _ -> },
) : PanelRegistration(registrationId, {}) {
  override fun panelCreator(scene: Scene, spatialContext: SpatialContext): (Entity) -> PanelSceneObject = { ent ->
    val settings = settingsCreator(ent)

    PanelSceneObject(
      scene,
      spatialContext,
      ent,
      settings.toPanelConfigOptions(),
      { context: Context ->
        LinearLayout(context).apply {
          // -1 is MATCH_PARENT, so both the layout and the SurfaceView fill the panel.
          layoutParams = ViewGroup.LayoutParams(-1, -1)
          addView(
            SurfaceView(context).apply {
              layoutParams =
                LinearLayout.LayoutParams(-1, -1).apply {
                  gravity = Gravity.CENTER
                }
            },
          )
        }
      },
    ).apply {
      // The view built above must stay a LinearLayout with the SurfaceView at child 0; if rootView
      // or that child is null, requireNotNull throws.
      val panelSurfaceView: SurfaceView =
        requireNotNull(
          (requireNotNull(rootView) {
            "Panel rootView is null for entity $ent with ReadableVideoSurfacePanel creation. Something has failed in creation of PanelDisplay."
          } as LinearLayout).getChildAt(0) as SurfaceView?,
        ) {
          "Panel surfaceView is null for entity $ent with ReadableVideoSurfacePanel creation. Something has failed in creation of PanelDisplay."
        }
      panelSurfaceView.holder.addCallback(
        object : SurfaceHolder.Callback {
          override fun surfaceCreated(holder: SurfaceHolder) {
            // Runs again with the new Surface whenever Android recreates it.
            surfaceConsumer(ent, panelSurfaceView.holder.surface)
          }

          override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

          override fun surfaceDestroyed(holder: SurfaceHolder) {}
        },
      )
      panelSetup(this, ent)
    }
  }
}
