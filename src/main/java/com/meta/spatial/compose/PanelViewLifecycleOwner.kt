/*
 * One object serves as all three AndroidX owners, so a single instance can be set on a view tree.
 * Its state changes only when a caller invokes the on* methods in lifecycle order.
 */
package com.meta.spatial.compose

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Lifecycle, view model store and saved state owner for panel views, driven through its
 * onCreate..onDestroy calls.
 */
public class PanelViewLifecycleOwner : LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {
  private val store: ViewModelStore = ViewModelStore()
  private val lifecycleRegistry: LifecycleRegistry = LifecycleRegistry(this)
  /**
   * The registry must be restored while the lifecycle is still INITIALIZED, which is why onCreate
   * calls performRestore before moving to CREATED.
   */
  private val savedStateRegistryController: SavedStateRegistryController =
      SavedStateRegistryController.create(this)

  override val lifecycle: Lifecycle
    get() = lifecycleRegistry

  override val savedStateRegistry: SavedStateRegistry
    get() = savedStateRegistryController.savedStateRegistry

  override val viewModelStore: ViewModelStore
    get() = store

  public fun onCreate() {
    // A null bundle means no saved state is restored, so the registry starts empty.
    savedStateRegistryController.performRestore(null)
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
  }

  public fun onStart() {
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
  }

  public fun onResume() {
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
  }

  public fun onPause() {
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  }

  public fun onStop() {
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
  }

  public fun onDestroy() {
    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    // Runs after observers have received ON_DESTROY; clear calls onCleared on each stored
    // ViewModel and empties the store.
    store.clear()
  }
}
