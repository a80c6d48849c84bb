package com.meta.spatial.compose

import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.meta.spatial.toolkit.PanelRegistration
import com.meta.spatial.toolkit.SpatialActivityManager

/**
 * Registers a panel with a compose view.
 *
 * This method handles the lifecycle boilerplate of working with [ComposeView]s.
 */
public fun PanelRegistration.composePanel(composeViewFun: (ComposeView) -> Unit): PanelRegistration {
  view { ctx ->
    ComposeView(ctx).apply {
      // composeViewFun runs first. The strategy and owners are set after it returns, before the
      // view reaches the panel.
      composeViewFun(this)
      setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
      SpatialActivityManager.getAppSystemActivity().attachLifecycleToRootView(this)
    }
  }
  // Returns the receiver so calls can be chained.
  return this
}
