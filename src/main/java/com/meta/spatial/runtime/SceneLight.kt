package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Vector3

@DoNotStripNative
@HoldsNativeHandle
class SceneLight {

  /**
   * A handle of 0L means there is no native light. Every method checks isValid before calling
   * native code.
   */
  var handle: Long
    private set

  constructor(handle: Long) {
    this.handle = handle
  }

  val isValid: Boolean
    get() = handle != 0L

  /**
   * Updates the light object with the specified parameters.
   *
   * @param position The position of the light in 3D space.
   * @param range The maximum distance the light will illuminate.
   * @param color The color of the light.
   * @param intensity The light's relative intensity.
   * @param direction The direction the light shines. Point lights shine in all directions.
   * @param spotOuterAngle The outer angle of the spot light cone in degrees.
   * @param spotInnerAngle The inner angle of the spot light cone in degrees.
   * @param type The type of Light.
   * @param castsShadow Whether the light casts real-time shadows.
   * @return true if the light update is successful, false otherwise.
   */
  fun update(
      position: Vector3 = Vector3(0f, 0f, 0f),
      range: Float = 10f,
      color: Vector3 = Vector3(1f, 1f, 1f),
      intensity: Float = 1f,
      direction: Vector3 = Vector3(0f, -1f, 0f),
      spotOuterAngle: Float = 45f,
      spotInnerAngle: Float = 30f,
      type: SceneLightType = SceneLightType.Point,
      castsShadow: Boolean = false,
  ): Boolean {
    // Once the handle is 0L, calls return false without reaching native code, so a destroyed light
    // is never touched again.
    if (!isValid) {
      return false
    }
    // update also sends type, and its default is Point. Calling it on a spot light without passing
    // type turns that light into a point light.
    return nativeUpdateLight(
        handle,
        position.x,
        position.y,
        position.z,
        range,
        color.x,
        color.y,
        color.z,
        intensity,
        direction.x,
        direction.y,
        direction.z,
        Math.toRadians(spotOuterAngle.toDouble()).toFloat(),
        Math.toRadians(spotInnerAngle.toDouble()).toFloat(),
        type.id,
        castsShadow)
  }

  /**
   * Destroys the light.
   * @return true if successful, false otherwise.
   */
  fun destroy(): Boolean {
    if (!isValid) {
      return false
    }
    // The handle is cleared only when native destroy succeeds. After a failure it stays set, so a
    // later destroy or finalize tries again.
    val success = nativeDestroyLight(handle)
    if (success) {
      this.handle = 0L
    }
    return success
  }

  /**
   * Sets the light object to enabled or disabled.
   *
   * @param enabled When true, the light will be enabled; When false, the light will be
   *   disabled.
   */
  fun setEnabled(enabled: Boolean): Boolean {
    if (!isValid) {
      return false
    }
    return nativeSetLightEnabled(handle, enabled)
  }

  /**
   * This applies a SceneTexture as gobo and projects it into the scene.
   */
  fun setProjectionTexture(texture: SceneTexture?): Boolean {
    if (!isValid) {
      return false
    }
    // A null texture is sent as handle 0L.
    return nativeSetProjectionTexture(handle, texture?.handle ?: 0L)
  }

  /** Destroys the SceneLight on finalize. */
  protected fun finalize() {
    // finalize passes destroy to MainThreadCleanup. Because destroy checks isValid, this does
    // nothing for a light that was already destroyed.
    MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
  }

  @DoNotStripNative
  companion object {
    /**
     * Creates a point light.
     *
     * @param position The position of the light in 3D space.
     * @param range The maximum distance the light will illuminate.
     * @param color The color of the light.
     * @param intensity The light's brightness.
     * @param castsShadow Whether the point light casts shadows.
     *
     * @return A point [SceneLight], or null if creation fails.
     */
    fun createPointLight(
        position: Vector3,
        range: Float = 10f,
        color: Vector3 = Vector3(1f, 1f, 1f),
        intensity: Float = 1f,
        castsShadow: Boolean = false,
    ): SceneLight? {
      // A point light gets the fixed direction (0, -1, 0) and both cone angles set to 0, since it
      // shines in all directions.
      val handle =
          nativeCreateLight(
              position.x,
              position.y,
              position.z,
              range,
              color.x,
              color.y,
              color.z,
              intensity,
              0f,
              -1f,
              0f,
              0f,
              0f,
              SceneLightType.Point.id,
              castsShadow)
      // Native code returns 0L when creation fails. That case becomes null, so a SceneLight built
      // here always starts with a valid handle.
      return if (handle == 0L) {
        null
      } else {
        SceneLight(handle)
      }
    }

    /**
     * Creates a spot light.
     *
     * @param position The position of the light in 3D space.
     * @param direction A Vector3 representing the direction the light is pointing.
     * @param range The maximum distance the light reaches.
     * @param color The color of the light.
     * @param intensity The light's brightness.
     * @param spotOuterAngle The outer angle of the spotlight cone in degrees.
     * @param spotInnerAngle The inner angle of the spotlight cone in degrees.
     * @param castsShadow Whether the spot light casts shadows.
     *
     * @return A spot [SceneLight], or null if creation fails.
     */
    fun createSpotLight(
        position: Vector3,
        direction: Vector3,
        range: Float = 10f,
        color: Vector3 = Vector3(1f, 1f, 1f),
        intensity: Float = 1f,
        spotOuterAngle: Float = 45f,
        spotInnerAngle: Float = 30f,
        castsShadow: Boolean = false,
    ): SceneLight? {
      // Cone angles are given in degrees and converted to radians, the same way update does it.
      // For example, 45f becomes about 0.785 and 30f about 0.524.
      val handle =
          nativeCreateLight(
              position.x,
              position.y,
              position.z,
              range,
              color.x,
              color.y,
              color.z,
              intensity,
              direction.x,
              direction.y,
              direction.z,
              Math.toRadians(spotOuterAngle.toDouble()).toFloat(),
              Math.toRadians(spotInnerAngle.toDouble()).toFloat(),
              SceneLightType.Spot.id,
              castsShadow)
      return if (handle == 0L) {
        null
      } else {
        SceneLight(handle)
      }
    }

    private external fun nativeCreateLight(
        posX: Float,
        posY: Float,
        posZ: Float,
        range: Float,
        colorR: Float,
        colorG: Float,
        colorB: Float,
        intensity: Float,
        dirX: Float,
        dirY: Float,
        dirZ: Float,
        spotOuterAngle: Float,
        spotInnerAngle: Float,
        type: Int,
        castsShadow: Boolean,
    ): Long
  }

  private external fun nativeUpdateLight(
      handle: Long,
      posX: Float,
      posY: Float,
      posZ: Float,
      range: Float,
      colorR: Float,
      colorG: Float,
      colorB: Float,
      intensity: Float,
      dirX: Float,
      dirY: Float,
      dirZ: Float,
      spotOuterAngle: Float,
      spotInnerAngle: Float,
      type: Int,
      castsShadow: Boolean,
  ): Boolean

  private external fun nativeDestroyLight(handle: Long): Boolean

  private external fun nativeSetLightEnabled(handle: Long, enabled: Boolean): Boolean

  private external fun nativeSetProjectionTexture(handle: Long, textureHandle: Long): Boolean
}
