package com.meta.spatial.core

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import kotlin.reflect.KClass

/**
 * Marks a new feature in the Spatial SDK. Implement this interface to create a new Spatial Feature.
 */
interface SpatialFeature {
  /**
   * (Optional) List the SpatialFeatures which must be loaded *before* this one. This SpatialFeature
   * will not be loaded till they are loaded.
   */
  open fun getDependencies(): List<KClass<out SpatialFeature>> = emptyList()

  /**
   * (Optional) Add systems to your SpatialFeature.
   *
   * While it is possible to register your systems into the SpatialSystemManager directly, this is a
   * more efficient choice.
   */
  open fun systemsToRegister(): List<SystemBase> = emptyList()

  /**
   * (Optional) Add systems to be updated early in your SpatialFeature's callbacks.
   *
   * While it is possible to register your systems into the SpatialSystemManager directly, this is a
   * more efficient choice.
   */
  open fun earlySystemsToRegister(): List<SystemBase> = emptyList()

  /**
   * (Optional) Add systems to be updated later in your SpatialFeature's callbacks.
   *
   * While it is possible to register your systems into the SpatialSystemManager directly, this is a
   * more efficient choice.
   */
  open fun lateSystemsToRegister(): List<SystemBase> = emptyList()

  /**
   * (Optional) Register all custom component types and MetaData attributes with the Spatial SDK.
   */
  open fun componentsToRegister(): List<ComponentRegistration> = emptyList()

  /**
   * (Optional) Return a list of OpenXR Extensions to load during initialization.
   *
   * @return A list of OpenXR Extension names.
   */
  open fun registerRequiredOpenXRExtensions(): List<String> = emptyList()

  /**
   * (Optional) Override to control how this SpatialFeature's libraries are loaded.
   *
   * @param libName (in): The name of the library to be loaded.
   */
  open fun loadLibrary(libName: String) {
    // System.loadLibrary maps libName to the platform file name (lib<name>.so on Android). It
    // throws UnsatisfiedLinkError when no such library is found.
    System.loadLibrary(libName)
  }

  // region Lifecycle callbacks
  /**
   * (Optional) Callback that runs when the SpatialFeature is first added to the scene.
   *
   * @param libraryLoader A [LibraryLoader] instance. You should keep a reference to use in the
   *   later callbacks if you need it.
   */
  open fun onAttach(libraryLoader: LibraryLoader) {}

  /**
   * (Optional) Callback that runs during activity creation, before the runtime's onCreate.
   *
   * @param savedInstanceState If the activity is being re-initialized after previously being shut
   *   down then this Bundle contains the data it most recently supplied in {@link
   *   #onSaveInstanceState}. Otherwise it is null.
   */
  open fun preRuntimeOnCreate(savedInstanceState: Bundle?) {}

  /**
   * (Optional) Callback that runs once the Android Activity has been created.
   *
   * @param savedInstanceState If the activity is being re-initialized after previously being shut
   *   down then this Bundle contains the data it most recently supplied in {@link
   *   #onSaveInstanceState}. Otherwise it is null.
   */
  open fun onCreate(savedInstanceState: Bundle?) {}

  /** (Optional) Callback that runs when the Android Activity has been resumed. */
  open fun onResume() {}

  /** (Optional) Callback that runs when the Android Activity is being started (made visible). */
  open fun onStart() {}

  /** (Optional) Callback that runs when the Android Activity is being paused. */
  open fun onPauseActivity() {}

  /**
   * (Optional) Callback that runs when the Android Activity is being hidden, for example when the
   * user enters the task switcher.
   */
  open fun onStopActivity() {}

  /** (Optional) Callback that runs when the SpatialFeature is being shut down. */
  open fun onDestroy() {}

  /** (Optional) Callback that runs when the Spatial service is being shut down. */
  open fun onSpatialShutdown() {}

  /** (Optional) Callback that runs when the OpenXR session has started. */
  open fun onVRReady() {}

  /** (Optional) Callback that runs when the scene is ready. */
  open fun onSceneReady() {}

  /** (Optional) Callback that runs when the OpenXR session has stopped. */
  open fun onVRPause() {}

  /**
   * (Optional) Callback that runs when a service is being started.
   *
   * @param intent Intent containing information on which service is being started.
   * @param flags Additional data about this start request; see `Service.onStartCommand`.
   * @param startId Unique number representing this start request; see `Service.onStartCommand`.
   */
  open fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int? = null

  /**
   * (Optional) Callback that runs when a service is bound to, and must return which binder to bind
   * to.
   *
   * @param intent The Intent that was used to bind to this service; see `bindService`.
   */
  open fun finishRuntimeOnBind(intent: Intent): IBinder? = null

  /**
   * (Optional) Callback that runs when a service has bound to this client service from a request
   * where `onBind` was previously called. This is only ever called if `onUnbind` returns true.
   *
   * @param intent The Intent that was used to bind to this service.
   */
  open fun finishRuntimeOnRebind(intent: Intent) {}

  /**
   * (Optional) Callback that runs when a service is unbinding. Returns true if you'd like to
   * receive a call to `onRebind` the next time a client binds to it.
   *
   * @param intent The Intent that was used to bind to this service.
   */
  open fun finishRuntimeOnUnbind(intent: Intent): Boolean? = null

  // endregion
}
