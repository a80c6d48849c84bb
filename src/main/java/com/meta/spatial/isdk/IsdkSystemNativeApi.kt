/*
 * Thin Kotlin facade over native code: each open method passes its arguments unchanged to a
 * private external JNI function and returns that function's result. Because the wrapper is open, a
 * subclass can replace any of these native calls.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.runtime.PointerEvent

@DoNotStripNative
open class IsdkSystemNativeApi {
  open fun init(sceneHandle: Long) = nativeInit(sceneHandle)

  open fun destroy() = nativeDestroy()

  /**
   * Advances the native state by deltaSeconds and returns the pointer events produced for this
   * step as an array.
   */
  open fun tick(dataModel: Long, deltaSeconds: Double, currentTimeSeconds: Double): Array<PointerEvent> =
      nativeTick(dataModel, deltaSeconds, currentTimeSeconds)

  open fun enableDebugTools(enable: Boolean) = nativeEnableDebugTools(enable)

  open fun enableTransformers(enable: Boolean) = nativeEnableTransformers(enable)

  open fun setScenePointerDistance(distance: Float) = nativeSetScenePointerDistance(distance)

  /**
   * The returned id is the decoratorId argument that getEventDecoratorValueLong expects.
   */
  open fun getEventDecoratorId(decoratorName: String): Long = nativeGetEventDecoratorId(decoratorName)

  /**
   * The result is nullable, so callers must handle a pointer event that has no value for the
   * decorator.
   */
  open fun getEventDecoratorValueLong(pointerEventId: Int, decoratorId: Long): Long? =
      nativeGetEventDecoratorValueLong(pointerEventId, decoratorId)

  open fun setPanelCollisionPriority(entityId: Long, priority: Float) =
      nativeSetPanelCollisionPriority(entityId, priority)

  private external fun nativeInit(h: Long)

  private external fun nativeDestroy()

  private external fun nativeTick(
      dataModel: Long,
      deltaSeconds: Double,
      currentTimeSeconds: Double,
  ): Array<PointerEvent>

  private external fun nativeEnableDebugTools(enable: Boolean)

  private external fun nativeEnableTransformers(enable: Boolean)

  private external fun nativeSetScenePointerDistance(distance: Float)

  private external fun nativeSetFeatureEnabled(featureId: Int, enable: Boolean)

  private external fun nativeGetEventDecoratorId(decoratorName: String): Long

  private external fun nativeGetEventDecoratorValueLong(
      pointerEventId: Int,
      decoratorId: Long,
  ): Long?

  private external fun nativeSetPanelCollisionPriority(entityId: Long, priority: Float)
}
