package com.meta.spatial.runtime

import android.view.View
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/** Handler that runs [onReady] once the panel's [rootView] is ready. */
@SpatialSDKExperimentalAPI
public fun interface PanelResizeReadinessHandler {
  /**
   * Implementations decide when rootView is ready, then invoke onReady once.
   */
  public fun awaitReady(rootView: View, onReady: Runnable)
}
