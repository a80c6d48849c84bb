/*
 * Runs the spatial runtime inside an Android Service and drives its frames from Choreographer
 * callbacks. onCreate builds the FeatureManager from the two overridable feature lists, loads the
 * native library, creates and initializes SpatialInterface, and points the EntityContext lookups
 * at this service's data model, managers and base href. Binding or rebinding acts as a resume:
 * onSceneReady runs once, the FramePhaseController starts, and scene ticks are enabled. Unbinding
 * clears only the resumed flag, so frames keep committing. onDestroy sets the cancel flag and
 * stops the controller before it tears down features, systems, the native runtime and the data
 * model, in that order.
 */
package com.meta.spatial.runtime

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Choreographer
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.FeatureManager
import com.meta.spatial.core.FrameTiming
import com.meta.spatial.core.LibraryLoader
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemManager
import kotlin.reflect.KClass

open class VrService : Service(), Choreographer.FrameCallback, LibraryLoader {
  private val mBinder = Binder()
  protected var spatial = SpatialInterface()
  internal val spatialContext = SpatialContext(this, spatial)
  private var isResumed = false
  private var hasReadied = false
  /**
   * Set only in onDestroy. The phase controller reads it through the callbacks below to decide
   * whether to continue or re-arm the frame loop.
   */
  private var cancelScheduledFrames = false

  private var baseHref: String? = null

  /**
   * Starts empty, so the feature finders can be called before onCreate but find nothing until
   * onCreate replaces this manager.
   */
  private var featureManager = FeatureManager(emptyList())

  private val phaseController: FramePhaseController =
      FramePhaseController(
          object : FramePhaseController.Callbacks {
            // These getters read scene and spatial on each call rather than at construction, which
            // matters because scene is initialized further down the class.
            override val confirmedFrameRate: Float get() = scene.getConfirmedFrameRate()

            override val frameTiming: FrameTiming get() = spatial.getFrameTiming()

            override fun shouldContinueFrameLoop(): Boolean = !cancelScheduledFrames

            override fun shouldRearmFrameLoop(): Boolean = !cancelScheduledFrames

            // The overridable per-frame hook runs only while bound. Frames that arrive after
            // onUnbind skip it.
            override fun onSceneTick() {
              if (isResumed) {
                this@VrService.onSceneTick()
              }
            }

            // The native tick runs on every frame, even while not resumed. It receives the resumed
            // flag so that state still reaches the runtime.
            override fun commit() {
              spatial.tick(isResumed)
            }

            override fun postChoreographerFrame() {
              Choreographer.getInstance().postFrameCallback(this@VrService)
            }

            override fun removeChoreographerFrame() {
              Choreographer.getInstance().removeFrameCallback(this@VrService)
            }

            // Phase sync is reported only when the scene's runtime name is MHE.
            override val isPhaseSyncSupported: Boolean get() =
                scene.getRuntimeName() == GraphicsRuntimeName.MHE
          }
      )

  open fun registerSystemFeatures(): List<SpatialFeature> = emptyList()

  open fun registerFeatures(): List<SpatialFeature> = emptyList()

  override fun loadLibrary(name: String) = System.loadLibrary(name)

  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? = featureManager.tryFindFeature(clazz)

  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T = featureManager.findFeature(clazz)

  inline fun <reified T : SpatialFeature> tryFindFeature(): T? = tryFindFeature(T::class)

  inline fun <reified T : SpatialFeature> findFeature(): T = findFeature(T::class)

  override fun onCreate() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "onCreate", emptyMap())
    }

    // System features are placed ahead of app features in the combined list.
    featureManager = FeatureManager(this.registerSystemFeatures() + this.registerFeatures())
    featureManager.attach(this)

    loadLibrary("MetaSpatialSDK")
    // This runs before spatial.create, so features get a hook before the native runtime exists.
    featureManager.preRuntimeOnCreate(null)
    super.onCreate()
    spatial.create()

    // These lambdas are evaluated on each lookup, so they always see the current spatial, managers
    // and baseHref.
    EntityContext.getDataModel = { spatial.dataModel }
    EntityContext.getComponentManager = { componentManager }

    EntityContext.getSystemManager = { systemManager }
    EntityContext.getBaseHref = getBaseHref@{
      if (baseHref != null) {
        return@getBaseHref Uri.parse("file://" + baseHref + "/")
      } else {
        return@getBaseHref Uri.parse("file://" + applicationContext.cacheDir.canonicalPath + "/")
      }
    }

    spatial.init(
        this,
        true,
        1.0f,
        emptyList(),
    )
    SceneAudioAsset.spatialInterface = spatial
    // The scene is associated only after spatial.init has run.
    systemManager.associateScene(scene)

    featureManager.onCreate(componentManager, systemManager, null)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // With a null intent the features are skipped and START_STICKY is returned.
    return intent?.let { featureManager.onStartCommand(it, flags, startId) } ?: START_STICKY
  }

  private fun scheduleFrame() {
    phaseController.start()
  }

  open fun onSceneReady() {
    featureManager.onSceneReady()
  }

  open fun onVRReady() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "VR session ready", emptyMap())
    }
    featureManager.onVRReady()
  }

  open fun onVRPause() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "VR session paused", emptyMap())
    }
    featureManager.onVRPause()
  }

  open fun onSceneTick() {}

  open fun onRecenter(isUserInitiated: Boolean) {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "Recenter event",
          mapOf("isUserInitiated" to isUserInitiated))
    }
  }

  @Suppress("unused")
  private fun internalOnSessionStateChanged(stateValue: Int) {
    onSessionStateChanged(SessionState.fromValue(stateValue))
  }

  open fun onSessionStateChanged(state: SessionState) {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "OpenXR session state changed",
          mapOf("state" to state.name))
    }
  }

  open fun onHMDMounted() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "HMD mounted", emptyMap())
    }
  }

  open fun onHMDUnmounted() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "HMD unmounted", emptyMap())
    }
  }

  val dataModel: DataModel
    get() = spatial.dataModel

  val componentManager = ComponentManager()

  val scene: Scene = Scene(spatialInterface = spatial)

  val systemManager = SystemManager()

  val sceneObject: Scene
    get() = scene

  /**
   * Runs the runnable inline on the main thread. From any other thread it is only posted, so the
   * caller cannot rely on it having run when this returns.
   */
  fun runOnMainThread(runnable: Runnable) {
    if (Looper.getMainLooper().thread === Thread.currentThread()) {
      runnable.run()
    } else {
      Handler(Looper.getMainLooper()).post(runnable)
    }
  }

  // Choreographer frame callback; hands the frame to the phase controller
  override fun doFrame(frameTimeNanos: Long) {
    phaseController.onFrame(frameTimeNanos)
  }

  /**
   * Called from both onBind and onRebind. hasReadied makes onSceneReady fire once per service
   * instance, not once per bind. Systems are re-sorted after features resume.
   */
  private fun onResume() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "onResume",
          mapOf("hasReadied" to hasReadied))
    }
    if (!hasReadied) {
      onSceneReady()
      hasReadied = true
    }
    scheduleFrame()
    isResumed = true
    featureManager.onResume()
    systemManager.sortSystems()
  }

  override fun onBind(intent: Intent): IBinder {
    onResume()
    // When the features supply no binder, the service's own plain Binder is returned.
    return featureManager.finishRuntimeOnBind(intent) ?: mBinder
  }

  override fun onRebind(intent: Intent) {
    onResume()
    featureManager.finishRuntimeOnRebind(intent)
  }

  override fun onUnbind(intent: Intent): Boolean {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "onUnbind", emptyMap())
    }
    // The flag is cleared before the features are consulted. The frame loop is not stopped, so
    // commit keeps calling tick(false).
    isResumed = false
    val onUnbindResult = super.onUnbind(intent)
    return featureManager.finishRuntimeOnUnbind(intent) ?: onUnbindResult
  }

  override fun onDestroy() {
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO, logger.category, logger.scopeName, "onDestroy", emptyMap())
    }
    // The flag is set before stop(), so a frame callback already in flight will not re-arm the
    // loop.
    cancelScheduledFrames = true
    phaseController.stop()
    featureManager.onDestroy()
    // Systems and the native runtime are destroyed before the data model they read from.
    systemManager.destroy()
    spatial.destroy()
    dataModel.destroy()
    super.onDestroy()
  }

  fun setBaseHref(baseHref: String) {
    this.baseHref = baseHref
  }

  companion object {
    private const val TAG = "VrService[j]"
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.LIFECYCLE, "VrService")
  }
}
