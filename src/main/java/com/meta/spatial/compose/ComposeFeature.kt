/*
 * Forwards the activity's lifecycle callbacks to one PanelViewLifecycleOwner, so views attached to
 * it are created, started, resumed, paused, stopped and destroyed along with the activity.
 */
package com.meta.spatial.compose

import android.os.Bundle
import com.meta.spatial.core.SpatialFeature

public class ComposeFeature : SpatialFeature {

  /**
   * Made once with the feature; this instance is what AppSystemActivity.panelViewLifecycleOwner
   * returns.
   */
  public val panelViewLifecycleOwner: PanelViewLifecycleOwner = PanelViewLifecycleOwner()

  override fun onCreate(savedInstanceState: Bundle?) {
    panelViewLifecycleOwner.onCreate()
  }

  override fun onStart() {
    panelViewLifecycleOwner.onStart()
  }

  override fun onResume() {
    panelViewLifecycleOwner.onResume()
  }

  override fun onPauseActivity() {
    panelViewLifecycleOwner.onPause()
  }

  override fun onStopActivity() {
    panelViewLifecycleOwner.onStop()
  }

  override fun onDestroy() {
    panelViewLifecycleOwner.onDestroy()
  }
}
