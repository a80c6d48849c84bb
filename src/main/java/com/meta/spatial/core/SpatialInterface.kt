/*
 * Wraps a native application object behind a Kotlin API. create() builds the DataModel, and init()
 * passes its handle to nativeInit and keeps the returned pointer in appPtr_. Each later call
 * forwards that pointer, and usually the data model handle, to a matching external native
 * function. create() must run before init() and before any method that reads dataModel, because
 * that property is lateinit. destroy() shuts down the optional networking object and the native
 * app, then zeroes the pointer.
 */
package com.meta.spatial.core

import android.content.Context
import java.util.UUID

@DoNotStripNative
@OptIn(SpatialSDKExperimentalAPI::class)
class SpatialInterface {
  /**
   * Native application pointer returned by nativeInit. It is zero before init() and after
   * destroy(), and every native call receives it as is.
   */
  var appPtr_: Long = 0
    private set

  lateinit var dataModel: DataModel
    private set

  @SpatialSDKExperimentalAPI var networking: NetworkingBase? = null

  val isDataModelInitialized: Boolean
    get() = ::dataModel.isInitialized

  fun create() {
    dataModel = DataModel.create()
  }

  fun init(
      ctx: Context,
      apertures: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXRExtensions: List<String>,
  ) {
    // This reads dataModel.handle, so it throws UninitializedPropertyAccessException unless
    // create() has already run.
    appPtr_ =
        nativeInit(
            ctx,
            dataModel.handle,
            apertures,
            factorOfSuggestedRenderSize,
            requiredOpenXRExtensions.toTypedArray(),
        )
  }

  /** Initialize a volume composition layer. */
  @SpatialSDKExperimentalAPI
  fun initVolume(uuid: UUID?): Boolean =
      nativeInitVolume(
          appPtr_,
          uuid != null,
          uuid?.leastSignificantBits ?: 0,
          uuid?.mostSignificantBits ?: 0,
      )

  /* Get the dimensions of the volume bounds. */
  @SpatialSDKExperimentalAPI
  fun getVolumeBoundsDimensions(): Vector3 = nativeGetVolumeBoundsDimensions(appPtr_)

  fun tick(resumed: Boolean) = nativeTick(appPtr_, resumed)

  /**
   * Returns the timing of the most recently completed frame. Negative deltas are reported as zero.
   */
  @SpatialSDKExperimentalAPI
  fun getFrameTiming(): FrameTiming {
    // The array is read as two start/end pairs. For example, [1000, 1011] gives a display time of
    // 1000 and a period of 11. [1000, 1011, 900, 905] also gives a wait-frame return of 900 and a
    // period of 5. With fewer than two entries, both display fields are 0.
    val ls = nativeGetFrameTiming(appPtr_)

    if (ls.size < 2) {
      return FrameTiming(predictedDisplayTimeNs = 0, predictedDisplayPeriodNs = 0)
    }
    val startTimeNanos = ls[0]
    val frameDeltaNanos = ls[1] - startTimeNanos

    // A two- or three-entry array leaves both wait-frame fields at 0, and any third entry is
    // ignored.
    val submitTimeNanos = if (ls.size >= 4) ls[2] else 0L
    val submitDeltaNanos = (if (ls.size >= 4) ls[3] else 0L) - submitTimeNanos

    return FrameTiming(
        predictedDisplayTimeNs = startTimeNanos,
        predictedDisplayPeriodNs = if (frameDeltaNanos <= 0) 0 else frameDeltaNanos,
        waitFrameReturnTimeNs = submitTimeNanos,
        waitFrameReturnPeriodNs = if (submitDeltaNanos <= 0) 0 else submitDeltaNanos)
  }

  fun destroy() {
    // Networking is destroyed even when the native app was never initialised. The reference is not
    // cleared, so a repeated destroy() calls it again.
    networking?.destroy()
    if (appPtr_ == 0L) {
      return
    }
    nativeDestroy(appPtr_)
    // Zeroing the pointer makes a second destroy() skip the native teardown.
    appPtr_ = 0
  }

  /**
   * This and the tick methods below read dataModel.handle, so they depend on create() having run.
   */
  fun runMainThreadWorkItems() = nativeRunMainThreadWorkItems(appPtr_, dataModel.handle)

  fun sceneUpdateTickTime() = nativeSceneUpdateTickTime(appPtr_, dataModel.handle)

  fun dataModelReset() = dataModel.reset()

  fun networkingTick() {
    networking?.tick()
  }

  fun tickControllers() = nativeTickControllers(appPtr_, dataModel.handle)

  fun tickAnimation() = nativeTickAnimation(appPtr_, dataModel.handle)

  fun tickDataModel() = nativeTickDataModel(appPtr_, dataModel.handle)

  fun tickTransformSystem(applyScale: Boolean) =
      nativeTickTransformSystem(appPtr_, dataModel.handle, applyScale)

  fun tickPointers() = nativeTickPointers(appPtr_, dataModel.handle)

  fun enableAABBDebugLines(enabled: Boolean) = nativeEnableAABBDebugLines(appPtr_, enabled)

  /**
   * The hand is passed to native code as its integer side value.
   */
  fun applyHapticFeedback(hand: Hand, amplitude: Float, duration: Long, frequency: Float) =
      nativeApplyHapticFeedback(appPtr_, hand.side, amplitude, duration, frequency)

  fun enableInput(enabled: Boolean) = nativeEnableInput(appPtr_, enabled)

  @SpatialSDKExperimentalAPI
  fun setPerformanceLevel(level: PerformanceLevel): Boolean {
    // Both domains are always requested, so the one stored as gpu is still attempted when the cpu
    // call fails. The result is true only if both succeed.
    val cpu = nativeSetPerformanceLevel(appPtr_, 0, level.value)
    val gpu = nativeSetPerformanceLevel(appPtr_, 1, level.value)
    return cpu && gpu
  }

  private external fun nativeInit(
      context: Context,
      dataModelPtr: Long,
      useAperture: Boolean,
      factorOfSuggestedRenderSize: Float,
      requiredOpenXrExtensions: Array<String>,
  ): Long

  private external fun nativeInitVolume(
      appPtr: Long,
      hasGuid: Boolean,
      vmLeast: Long,
      vmMost: Long,
  ): Boolean

  private external fun nativeGetVolumeBoundsDimensions(appPtr: Long): Vector3

  private external fun nativeTick(appPtr: Long, resumed: Boolean)

  private external fun nativeGetFrameTiming(appPtr: Long): LongArray

  private external fun nativeDestroy(appPtr: Long)

  private external fun nativeRunMainThreadWorkItems(appPtr: Long, dmPtr: Long)

  private external fun nativeSceneUpdateTickTime(appPtr: Long, dmPtr: Long)

  private external fun nativeTickControllers(appPtr: Long, dmPtr: Long)

  private external fun nativeTickAnimation(appPtr: Long, dmPtr: Long)

  private external fun nativeTickDataModel(appPtr: Long, dmPtr: Long)

  private external fun nativeTickTransformSystem(appPtr: Long, dmPtr: Long, applyScale: Boolean)

  private external fun nativeTickPointers(appPtr: Long, dmPtr: Long)

  private external fun nativeEnableAABBDebugLines(appPtr: Long, enabled: Boolean)

  private external fun nativeApplyHapticFeedback(appPtr: Long, hand: Int, amplitude: Float, duration: Long, frequency: Float)

  private external fun nativeEnableInput(appPtr: Long, enabled: Boolean)

  private external fun nativeSetPerformanceLevel(appPtr: Long, domain: Int, level: Int): Boolean

  companion object {
    private val TAG = "VrActivity[j]"
  }
}
