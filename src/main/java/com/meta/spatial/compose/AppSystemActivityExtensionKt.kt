/*
 * Exposes the ComposeFeature's shared lifecycle owner on an AppSystemActivity, and installs that
 * owner or a given one as the lifecycle, ViewModelStore and SavedStateRegistry owner of a view
 * tree.
 */
package com.meta.spatial.compose

import android.view.View
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.meta.spatial.toolkit.AppSystemActivity

public val AppSystemActivity.panelViewLifecycleOwner: PanelViewLifecycleOwner
  get() = findFeature(ComposeFeature::class).panelViewLifecycleOwner

public fun AppSystemActivity.attachLifecycleToRootView(
    rootView: View?,
    panelViewLifecycleOwner: PanelViewLifecycleOwner? = null,
) {
  // A null root view is ignored.
  rootView?.let {
    // An explicit owner takes precedence over the activity's shared one.
    val lifecycleOwner = panelViewLifecycleOwner ?: this.panelViewLifecycleOwner
    it.setViewTreeLifecycleOwner(lifecycleOwner)
    it.setViewTreeViewModelStoreOwner(lifecycleOwner)
    it.setViewTreeSavedStateRegistryOwner(lifecycleOwner)
  }
}
