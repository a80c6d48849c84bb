package com.meta.spatial.runtime

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.FeatureManager
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.LibraryLoader
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialIdsBootstrap
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.TraceUtils
import com.meta.spatial.introspection.DumpFormatter
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.NativeIntrospectionRegistry
import com.meta.spatial.introspection.NodeMetadata
import com.meta.spatial.introspection.Value
import java.io.FileDescriptor
import java.io.PrintWriter
import kotlin.reflect.KClass

/**
 * An activity based on [android.app.Activity] to get started with Meta Spatial development. Use
 * [Scene] to load and manipulate the virtual scene.
 *
 * **Lifecycle methods** available in `VrActivity` can be classified into three purposes: first,
 * scene loading, second, VR runtime integration, and finally traditional activity lifecycle.
 *
 * The following methods are designed for scene loading:
 * - [onSceneReady]: Called when the scene is ready, on the first resume of the activity.
 * - [onSceneTick]: Called once per tick while the activity is resumed.
 *
 * VR runtime integration is handled through the following methods:
 * - [onVRReady]: Called when VR starts.
 * - [onVRPause]: Called when VR pauses.
 * - [onRecenter]: Called when recentering (either internally or externally triggered) happens.
 *
 * Finally, traditional activity lifecycle is overridden from [android.app.Activity], namely
 * [onPause], [onStop], [onDestroy] are called with VR runtime handled seamlessly.
 */
public open class VrActivity : Activity(), Choreographer.FrameCallback, LibraryLoader {
  /** The native spatial interface backing this activity. */
  protected var spatial: SpatialInterface = SpatialInterface()

  /** The spatial context for feature integration. */
  internal val spatialContext: SpatialContext = SpatialContext(this, spatial)

  /** Provides access to the 3D scene managed by the native renderer. */
  public val scene: Scene = Scene(spatial)

  /** Manages components attached to entities. */
  @JvmField public val componentManager: ComponentManager = ComponentManager()

  /** Manages systems that operate on entities and components. */
  @JvmField public val systemManager: SystemManager = SystemManager()

  /** Manages spatial features. */
  private var featureManager: FeatureManager = FeatureManager(emptyList())

  /** Tracks the current OpenXR session state. */
  private var lastSessionState: SessionState = SessionState.UNKNOWN

  private var baseHref: String? = null

  /**
   * Get the data model that contains all entities, components, and systems.
   *
   * The data model is the central container for all ECS (Entity-Component-System) objects in your
   * application. It holds entities (game objects), their components (data containers), and systems
   * (logic processors). Use this to access or modify the state of your virtual scene.
   *
   * @return The [DataModel] containing all scene objects and their relationships
   */
  public val dataModel: DataModel
    get() = spatial.dataModel

  /**
   * Get the scene object that provides access to the 3D scene managed by the native renderer.
   *
   * The scene object is used to interact with the Scene's rendering runtime, load 3D content and
   * manage its lifecycle.
   *
   * @return The [Scene] instance for this activity
   */
  public val sceneObject: Scene
    get() = scene

  /** Returns the [ComponentManager] of this activity. */
  public fun getComponentManager(): ComponentManager = componentManager

  /** Returns the [SystemManager] of this activity. */
  public fun getSystemManager(): SystemManager = systemManager

  /**
   * Override this function to request OpenXR extensions required by the application.
   *
   * The returned extension names are combined with the extensions requested by the registered
   * features and passed to the runtime when the activity is created.
   *
   * @return A list of OpenXR extension names
   */
  public open fun registerRequiredOpenXRExtensions(): List<String> = listOf()

  /**
   * Override this function to enable volumes.
   *
   * The returned value is passed to the native runtime when the activity is created.
   *
   * @return True if volumes should be used, false otherwise
   */
  public open fun useVolumes(): Boolean = false

  /**
   * Specifies how audio should be paused when the activity enters or exits focus.
   *
   * Override this to control when audio playback stops and resumes:
   * - [AudioPauseMode.ACTIVITY_FOCUS] pauses when the activity is paused and resumes when it is
   * resumed
   * - [AudioPauseMode.OPENXR_FOCUS] pauses when the OpenXR session leaves the focused state and
   * resumes when it returns to it
   *
   * @return The [AudioPauseMode] appropriate for your application
   */
  public open fun audioPauseMode(): AudioPauseMode = AudioPauseMode.ACTIVITY_FOCUS

  /**
   * Registers system-level features. They are placed before the features from [registerFeatures].
   *
   * @see [registerFeatures]
   */
  public open fun registerSystemFeatures(): List<SpatialFeature> = listOf()

  /**
   * Registers the application's features.
   *
   * @see [registerSystemFeatures]
   */
  public open fun registerFeatures(): List<SpatialFeature> = listOf()

  /** Finds a feature of the specified type, returning null if not found. */
  public fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? = featureManager.tryFindFeature(clazz)

  /** Finds a feature of the specified type. */
  public fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T = featureManager.findFeature(clazz)

  /** Finds a feature of the specified type, returning null if not found. */
  public inline fun <reified T : SpatialFeature> tryFindFeature(): T? = tryFindFeature(T::class)

  /** Finds a feature of the specified type. */
  public inline fun <reified T : SpatialFeature> findFeature(): T = findFeature(T::class)

  /**
   * Zero means no VR pause has happened yet, so the settle window has long expired.
   */
  private var vrPauseTime: Long = 0L
  private var isResumed: Boolean = false
  private var isVrActive: Boolean = false

  private val phaseController: FramePhaseController = FramePhaseController(
    object : FramePhaseController.Callbacks {
      override val confirmedFrameRate: Float get() = scene.getConfirmedFrameRate()

      override val frameTiming: FrameTiming get() = spatial.getFrameTiming()

      // The loop stops continuing once the activity is finishing or teardown has run.
      override fun shouldContinueFrameLoop(): Boolean = !isFinishing && !isDestroyed

      // The loop keeps rearming while resumed, while VR is active, or within
      // TIME_TO_ALLOW_OPENXR_TO_SETTLE of the last VR pause. For example, a VR pause at 5000 ms
      // keeps it rearming until 5999 ms even with the activity paused.
      override fun shouldRearmFrameLoop(): Boolean =
        isResumed || isVrActive ||
          (System.currentTimeMillis() - vrPauseTime < TIME_TO_ALLOW_OPENXR_TO_SETTLE)

      // The user tick runs only while resumed. The trace section is closed in finally so that a
      // throwing override does not leave it open.
      override fun onSceneTick() {
        if (isResumed) {
          TraceUtils.beginSection("onSceneTick")
          try {
            this@VrActivity.onSceneTick()
          } finally {
            TraceUtils.endSection()
          }
        }
      }

      override fun commit() {
        // The native tick is committed on every frame, including frames in the settle window after
        // a pause. isResumed tells the runtime whether the activity is in the foreground.
        spatial.tick(isResumed)
      }

      override fun postChoreographerFrame() {
        Choreographer.getInstance().postFrameCallback(this@VrActivity)
      }

      override fun removeChoreographerFrame() {
        Choreographer.getInstance().removeFrameCallback(this@VrActivity)
      }

      // Phase sync is reported as supported only on the MHE graphics runtime.
      override val isPhaseSyncSupported: Boolean get() =
        scene.getRuntimeName() == GraphicsRuntimeName.MHE
    },
  )

  private var isDestroyed: Boolean = false
  private var hasReadied: Boolean = false

  private var inputManager: InputManager? = null
  private var inputDeviceListener: InputManager.InputDeviceListener? = null

  /**
   * Ids are added and removed by the input device listener. Only ids in this set have their events
   * routed to pinned handlers.
   */
  public val gameControllerDeviceIds: MutableSet<Int> = mutableSetOf<Int>()
  private val pinnedControllers = mutableMapOf<Int, (MotionEvent?, KeyEvent?) -> Unit>()

  private fun registerGameControllerManagement() {
    inputManager = getSystemService(Context.INPUT_SERVICE) as InputManager?
    val listener =
      object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) {
          val device = InputDevice.getDevice(deviceId) ?: return
          // A device counts as a game controller when all gamepad bits or all joystick bits are
          // present in its sources.
          if ((device.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (device.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            log(SpatialLogger.Level.DEBUG) {
              "Game controller connected" to
                  mapOf(
                      "deviceId" to deviceId,
                      "action" to "added",
                  )
            }
            gameControllerDeviceIds.add(deviceId)
          }
        }

        override fun onInputDeviceChanged(deviceId: Int) {
          // The id is dropped first and re-added only if the device still reports gamepad or
          // joystick sources. A device that lost those sources, or that no longer resolves, stays
          // out of the set.
          gameControllerDeviceIds.remove(deviceId)
          val device = InputDevice.getDevice(deviceId) ?: return
          if ((device.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (device.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            log(SpatialLogger.Level.DEBUG) {
              "Game controller changed" to
                  mapOf(
                      "deviceId" to deviceId,
                      "action" to "changed",
                  )
            }
            gameControllerDeviceIds.add(deviceId)
          }
        }

        override fun onInputDeviceRemoved(deviceId: Int) {
          log(SpatialLogger.Level.DEBUG) {
            "Game controller disconnected" to
                mapOf(
                    "deviceId" to deviceId,
                    "action" to "removed",
                )
          }
          gameControllerDeviceIds.remove(deviceId)
        }
      }
    inputDeviceListener = listener
    inputManager?.apply {
      registerInputDeviceListener(listener, null)
    }
      ?: run {
        log(SpatialLogger.Level.ERROR) {
          "InputManager unavailable - game controller input will not work" to emptyMap()
        }
      }
  }

  /**
   * Sets the base path used to resolve relative asset locations. When it is not set, the
   * application's cache directory is used.
   */
  public open fun setBaseHref(baseHref: String) {
    this.baseHref = baseHref
  }

  public open fun renderConfiguration(): RenderConfiguration = RenderConfiguration()

  override fun onCreate(savedInstanceState: Bundle?) {
    SpatialIdsBootstrap.installIfPresent(this)
    SpatialLogger.execStart("ACTIVITY_CREATE", mapOf("activity" to this::class.java.simpleName))
    log(SpatialLogger.Level.INFO) {
      "onCreate started" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
          )
    }

    // A missing meta-data key or an unknown package both fall back to "unknown" rather than
    // failing creation.
    val sdkVersion =
        try {
          val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
          val value = appInfo.metaData?.getString("com.meta.spatial.SDK_VERSION")
          if (value != null) {
            value
          } else {
            log(SpatialLogger.Level.WARN) {
              "SDK version meta-data not found in merged manifest" to emptyMap()
            }
            "unknown"
          }
        } catch (e: PackageManager.NameNotFoundException) {
          log(SpatialLogger.Level.ERROR) {
            "Failed to read application info for SDK version" to
                mapOf("packageName" to packageName) +
                    mapOf(
                        "exception" to e::class.simpleName,
                        "exceptionMessage" to e.message,
                        "stackTrace" to Log.getStackTraceString(e),
                    )
          }
          "unknown"
        }
    Log.i(TAG, "Spatial SDK Version: $sdkVersion")

    // System features come before application features, and that order is what the feature manager
    // receives.
    featureManager = FeatureManager(registerSystemFeatures() + registerFeatures())
    featureManager.attach(this)
    // The native library must load before any feature pre-runtime hook and before spatial.create()
    // touches native code.
    loadLibrary("MetaSpatialSDK")
    featureManager.preRuntimeOnCreate(savedInstanceState)
    super.onCreate(savedInstanceState)

    // The process guard is released in destroyVrResources(), or here if creation fails.
    VrActivityProcessGuard.acquire(this)
    try {
      registerGameControllerManagement()
      spatial.create()

      // These are process-wide suppliers, and they point at this activity's objects. The last
      // activity to reach this point replaces those of any earlier one.
      EntityContext.getDataModel = { spatial.dataModel }
      EntityContext.getComponentManager = { componentManager }
      EntityContext.getSystemManager = { systemManager }
      EntityContext.getBaseHref = {
        if (baseHref != null) Uri.parse("file://${baseHref}/")
        else Uri.parse("file://${applicationContext.cacheDir.canonicalPath}/")
      }

      val requiredExtensions = registerRequiredOpenXRExtensions()

      val featureRequiredExtensions =
        featureManager.features.flatMap { feature -> feature.registerRequiredOpenXRExtensions() }

      // Activity extensions come first and feature extensions follow. Duplicates are passed
      // through as they are.
      val allRequiredExtensions = requiredExtensions + featureRequiredExtensions

      val config = renderConfiguration()

      spatial.init(
          this,
          useVolumes(),
          config.suggestRenderSizeScale,
          allRequiredExtensions,
      )

      // The audio asset binding is global and is set to this activity's spatial interface.
      SceneAudioAsset.spatialInterface = spatial

      // The scene is associated before features are created, so their onCreate already sees it.
      systemManager.associateScene(scene)

      featureManager.onCreate(componentManager, systemManager, savedInstanceState)
    } catch (e: Throwable) {
      VrActivityProcessGuard.release(this)
      throw e
    }
  }

  private fun scheduleFrame() {
    phaseController.start()
  }

  override fun onStart() {
    log(SpatialLogger.Level.INFO) {
      "onStart" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
              "isChangingConfigurations" to isChangingConfigurations,
          )
    }
    super.onStart()
    featureManager.onStart()
  }

  override fun onResume() {
    log(SpatialLogger.Level.INFO) {
      "onResume" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
              "hasReadied" to hasReadied,
          )
    }
    super.onResume()

    // onSceneReady runs once per activity instance, on the first resume. It runs before isResumed
    // is set, before features resume and before the frame loop starts.
    if (!hasReadied) {
      onSceneReady()
      hasReadied = true
    }

    // This flag gates onSceneTick and the argument passed to spatial.tick.
    isResumed = true

    if (audioPauseMode() == AudioPauseMode.ACTIVITY_FOCUS) {
      scene.setAudioFocused(true)
    }

    featureManager.onResume()
    // Starting is requested on every resume, since a pause may have let the loop lapse.
    scheduleFrame()
  }

  override fun loadLibrary(name: String) {
    System.loadLibrary(name)
  }

  override fun onPostResume() {
    log(SpatialLogger.Level.INFO) {
      "onPostResume" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    super.onPostResume()
    // Systems are re-sorted after every resume, after all features have had onResume.
    systemManager.sortSystems()
    SpatialLogger.execFinish("ACTIVITY_CREATE", mapOf("activity" to this::class.java.simpleName))
  }

  /**
   * Called when the scene is ready, on the first resume of the activity. Features are notified
   * through [FeatureManager.onSceneReady].
   */
  public open fun onSceneReady() {
    SpatialLogger.execStart("SCENE_READY", mapOf("activity" to this::class.java.simpleName))
    featureManager.onSceneReady()
    SpatialLogger.execFinish("SCENE_READY", mapOf("activity" to this::class.java.simpleName))
  }

  /**
   * Called when the VR session becomes ready and the app enters immersive mode. Override with
   * caution and call the super implementation so that features are notified.
   */
  public open fun onVRReady() {
    isVrActive = true
    SpatialLogger.execFinish("VR_READY", mapOf("activity" to this::class.java.simpleName))
    log(SpatialLogger.Level.INFO) {
      "VR session ready - entering immersive mode" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    featureManager.onVRReady()
  }

  /**
   * Called when the VR session pauses and the app exits immersive mode. Override with caution and
   * call the super implementation so that features are notified.
   */
  public open fun onVRPause() {
    log(SpatialLogger.Level.INFO) {
      "VR session paused - exiting immersive mode" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    featureManager.onVRPause()
    // The pause time is recorded after features are notified. It starts the settle window used by
    // shouldRearmFrameLoop.
    vrPauseTime = System.currentTimeMillis()
    isVrActive = false
  }

  /**
   * Called when scene recentering event happens, either internally triggered or externally
   * triggered
   */
  public open fun onRecenter(isUserInitiated: Boolean) {
    log(SpatialLogger.Level.INFO) {
      "Recenter event" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isUserInitiated" to isUserInitiated,
              "isFinishing" to isFinishing,
          )
    }
  }

  /**
   * Called from native code with the raw OpenXR session state value, which is mapped to
   * [SessionState] and forwarded to [onSessionStateChanged].
   */
  @DoNotStrip
  public open fun internalOnSessionStateChanged(stateValue: Int) {
    val state = SessionState.fromValue(stateValue)
    onSessionStateChanged(state)
  }

  /**
   * Called when the OpenXR session state changes.
   *
   * When using [AudioPauseMode.OPENXR_FOCUS], this method manages audio pause/resume by pausing
   * audio when the session leaves FOCUSED and resuming it when the session returns to FOCUSED.
   *
   * @param state The new session state.
   */
  public open fun onSessionStateChanged(state: SessionState) {
    log(SpatialLogger.Level.INFO) {
      "OpenXR session state changed" to
          mapOf(
              "newState" to state.name,
              "previousState" to lastSessionState.name,
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    // Only transitions into or out of FOCUSED change audio. Repeating the same state, or moving
    // between two non-focused states, leaves it alone.
    if (audioPauseMode() == AudioPauseMode.OPENXR_FOCUS) {
      val wasFocused = lastSessionState == SessionState.FOCUSED
      val isFocused = state == SessionState.FOCUSED

      if (wasFocused && !isFocused) {
        scene.setAudioFocused(false)
      } else if (!wasFocused && isFocused) {
        scene.setAudioFocused(true)
      }
    }
    // The previous state is tracked in every audio mode, so the first transition is compared
    // against UNKNOWN.
    lastSessionState = state
  }

  /**
   * Called when the HMD (Head Mounted Display / VR headset) is mounted.
   *
   * Use this to respond to the user putting on the headset, such as resuming experiences or
   * adjusting visual elements.
   *
   * @see onHMDUnmounted for the opposite event.
   */
  public open fun onHMDMounted() {
    log(SpatialLogger.Level.INFO) {
      "HMD mounted - user wearing headset" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
          )
    }
  }

  /**
   * Called when the HMD (Head Mounted Display / VR headset) is unmounted.
   *
   * Use this to respond to the user removing the headset, such as pausing experiences or providing
   * user feedback.
   *
   * @see onHMDMounted for the opposite event.
   */
  public open fun onHMDUnmounted() {
    log(SpatialLogger.Level.INFO) {
      "HMD unmounted - user removed headset" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
          )
    }
  }

  /**
   * Runs the provided [Runnable] on the main UI thread.
   *
   * This is useful for implementing UI updates triggered by background threads or non-lifecycle
   * events.
   */
  public fun runOnMainThread(runnable: Runnable) {
    // On the main thread the runnable runs synchronously before this returns. From any other
    // thread it is queued and runs later.
    if (Looper.getMainLooper().thread == Thread.currentThread()) {
      runnable.run()
    } else {
      Handler(Looper.getMainLooper()).post(runnable)
    }
  }

  override fun doFrame(frameTimeNanos: Long) {
    TraceUtils.beginSection("doFrame")
    try {
      phaseController.onFrame(frameTimeNanos)
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Shutdown hook called during the internal shutdown process, before the features, the
   * [SystemManager] and the native [SpatialInterface] are shut down.
   */
  public open fun onSpatialShutdown() {
    log(SpatialLogger.Level.INFO) {
      "Spatial shutdown initiated" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
          )
    }
  }

  private fun destroyVrResources() {
    // Teardown runs at most once. It can be reached from onPause or onStop when finishing, and
    // always from onDestroy. Later calls return here.
    if (isDestroyed) return
    isDestroyed = true

    log(SpatialLogger.Level.INFO) {
      "Destroying VR resources" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
          )
    }

    // The frame loop is stopped before any shutdown hook. The hooks then run in order: the
    // activity, features, the system manager, and finally native.
    phaseController.stop()

    onSpatialShutdown()
    featureManager.onSpatialShutdown()

    systemManager.destroy()

    // The process guard is released even if native teardown fails.
    try {
      spatial.destroy()
      // The data model is destroyed only when it was initialized, since teardown can follow a
      // create that failed part way.
      if (spatial.isDataModelInitialized) {
        spatial.dataModel.destroy()
      }
    } finally {
      // The guard is released even if native teardown throws.
      VrActivityProcessGuard.release(this)
    }
  }

  override fun onPause() {
    log(SpatialLogger.Level.INFO) {
      "onPause" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
              "isChangingConfigurations" to isChangingConfigurations,
              "audioPauseMode" to audioPauseMode().name,
          )
    }
    super.onPause()
    isResumed = false

    if (audioPauseMode() == AudioPauseMode.ACTIVITY_FOCUS) {
      scene.setAudioFocused(false)
    }

    // Once teardown has run, features get no further activity pause or stop callbacks.
    if (!isDestroyed) {
      featureManager.onPauseActivity()
    }

    if (isFinishing) {
      destroyVrResources()
    }
  }

  override fun onStop() {
    log(SpatialLogger.Level.INFO) {
      "onStop" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
          )
    }
    super.onStop()

    if (!isDestroyed) {
      featureManager.onStopActivity()
    }

    if (isFinishing) {
      destroyVrResources()
    }
  }

  override fun onDestroy() {
    log(SpatialLogger.Level.INFO) {
      "onDestroy" to
          mapOf(
              "activity" to this::class.java.simpleName,
              "isFinishing" to isFinishing,
              "wasDestroyed" to isDestroyed,
          )
    }

    // Features get onDestroy only when teardown has not already run. After a finishing onPause or
    // onStop has called destroyVrResources(), this is skipped.
    if (!isDestroyed) {
      featureManager.onDestroy()
    }

    destroyVrResources()

    inputDeviceListener?.let { inputManager?.unregisterInputDeviceListener(it) }
    inputDeviceListener = null

    super.onDestroy()
  }

  override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
    // Events from tracked controller ids are consumed even when no handler is pinned. Events from
    // other devices go to the base dispatch.
    if (event.deviceId in gameControllerDeviceIds) {
      pinnedControllers[event.deviceId]?.let { it(event, null) }
      return true
    }

    return super.dispatchGenericMotionEvent(event)
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if (event.deviceId in gameControllerDeviceIds) {
      pinnedControllers[event.deviceId]?.let { it(null, event) }
      return true
    }

    return super.dispatchKeyEvent(event)
  }

  public fun pinGameController(deviceId: Int, func: (MotionEvent?, KeyEvent?) -> Unit) {
    // Pinning is ignored unless the device is currently tracked as a game controller. A second pin
    // for the same id replaces the first.
    if (deviceId in gameControllerDeviceIds) {
      pinnedControllers[deviceId] = func
    }
  }

  public fun unpinGameController(deviceId: Int) {
    pinnedControllers.remove(deviceId)
  }

  override fun dump(prefix: String, fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {
    super.dump(prefix, fd, writer, args)

    // Tokens are read in order: "--json" and "--list" overwrite the mode, and any token starting
    // with "/" overwrites the prefix. Others are ignored. For example, "--json /scene --list"
    // gives mode list with prefix "/scene".
    var prefixArg = "/"
    var format = "text"
    args?.forEach { token ->
      when (token) {
        "--json" -> format = "json"
        "--list" -> format = "list"
        else -> if (token.startsWith("/")) prefixArg = token
      }
    }

    writer.println("${prefix}[Aether Introspection] prefix=$prefixArg mode=$format")

    // Listing mode needs only metadata, so the value snapshot is skipped.
    val snapshot = if (format == "list") emptyMap() else mergedSnapshot(prefixArg, writer, prefix)
    val metadata = mergedMetadata(prefixArg, writer, prefix)

    val output =
      when (format) {
        "json" -> DumpFormatter.formatJson(snapshot, metadata)
        "list" -> DumpFormatter.formatListing(metadata)
        else -> DumpFormatter.formatText(snapshot, metadata)
      }
    writer.println(output)
  }

  private fun mergedSnapshot(
    pathPrefix: String,
    writer: PrintWriter,
    prefix: String,
  ): Map<String, Value> {
    val kotlin = IntrospectionRegistry.snapshot(pathPrefix)
    val result = kotlin.toMutableMap()
    // If the native registry cannot be linked, only the Kotlin values are reported.
    val native =
      try {
        NativeIntrospectionRegistry.nativeSnapshot(pathPrefix).toList()
      } catch (e: UnsatisfiedLinkError) {
        emptyList<String>()
      }
    for (v in native) {
      // Entries that do not decode are skipped without a warning.
      val decoded = NativeIntrospectionRegistry.decodeValue(v) ?: continue
      val (path, value) = decoded
      // For a path present in both registries, the Kotlin value is kept and a warning is written.
      if (result.containsKey(path)) {
        writer.println(
          "${prefix}[Aether Introspection] WARNING: path '$path' registered in both Kotlin and C++ registries; Kotlin value wins.",
        )
        continue
      }
      result[path] = value
    }
    return result
  }

  private fun mergedMetadata(
    pathPrefix: String,
    writer: PrintWriter,
    prefix: String,
  ): List<NodeMetadata> {
    // If Kotlin lists the same path twice, the later entry wins here.
    val kotlin = IntrospectionRegistry.list(pathPrefix).toList().associateBy { it.path }
    val merged = kotlin.toMutableMap()
    val native =
      try {
        NativeIntrospectionRegistry.nativeList(pathPrefix).toList()
      } catch (e: UnsatisfiedLinkError) {
        emptyList<String>()
      }
    for (s in native) {
      val entry = NativeIntrospectionRegistry.decodeMetadata(s) ?: continue
      if (merged.containsKey(entry.path)) {
        writer.println(
          "${prefix}[Aether Introspection] WARNING: path '${entry.path}' registered in both Kotlin and C++ registries; Kotlin metadata wins.",
        )
        continue
      }
      merged[entry.path] = entry
    }
    // The result lists Kotlin entries first, then native-only entries, each in registry order.
    return merged.values.toList()
  }

  public companion object {
    private val logger =
        SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "VrActivity")

    private const val TAG = "VrActivity[j]"

    /** Milliseconds after a VR pause during which the frame loop keeps rearming. */
    private const val TIME_TO_ALLOW_OPENXR_TO_SETTLE = 1000L

    /** Builds and logs an entry only when [level] is enabled for the lifecycle logger. */
    private inline fun log(
      level: SpatialLogger.Level,
      entry: () -> Pair<String, Map<String, Any?>>,
    ) {
      // The entry lambda is evaluated only when the level is enabled, so building the field map
      // costs nothing otherwise.
      if (SpatialLogger.isLoggable(level, logger.category)) {
        val (message, fields) = entry()
        SpatialLogger.log(level, logger.category, logger.scopeName, message, fields)
      }
    }
  }

  /**
   * Called once per frame tick, only while the activity is in the resumed state.
   *
   * Override this method to perform custom per-frame logic.
   */
  public open fun onSceneTick() {}
}
