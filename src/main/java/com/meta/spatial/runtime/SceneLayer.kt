package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4

/**
 * Base class for a layer in Meta Spatial
 *
 * Layers are GPU composition constructs for compositing images onto screen or geometry in VR.
 * Images are first rendered in isolation to a layer texture.
 *
 * That layer image is then sent to the compositor where it gets distorted based on the
 * transformations between the display and the layer origin.
 */
@DoNotStripNative
@HoldsNativeHandle
abstract class SceneLayer(
    protected val scene_: Scene,
    @DoNotStrip @JvmField protected val id_: Int
) {

  /**
   * This flag makes removeLayer run at most once per instance, whether destroy is called directly
   * or from finalize.
   */
  private var destroyed = false

  /** Detaches the SceneLayer from the Scene. */
  fun destroy() {
    if (!destroyed) {
      destroyed = true
      scene_.removeLayer(id_)
    }
  }

  /** Detaches the SceneLayer from the Scene on finalize. */
  protected fun finalize() {
    // Removal is not done on the finalizer thread. It is passed to MainThreadCleanup, and
    // destroy's flag keeps it from running twice.
    MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
  }

  /**
   * Sets the scale of the [SceneLayer]
   *
   * @param scale The desired scale.
   */
  fun setScale(scale: Vector3) {
    scene_.setLayerScale(id_, scale.x, scale.y, scale.z)
  }

  /**
   * Sets the alpha blend mode between this [SceneLayer] and layers beneath it.
   *
   * @param layerAlphaBlend Specifies the blend factors to use.
   */
  fun setAlphaBlend(layerAlphaBlend: LayerAlphaBlend) {
    // Only the numeric factor of each enum is sent, in this order: source color, destination
    // color, source alpha, destination alpha.
    scene_.setLayerAlphaBlend(
        id_,
        layerAlphaBlend.sourceFactorColor.factor,
        layerAlphaBlend.destinationFactorColor.factor,
        layerAlphaBlend.sourceFactorAlpha.factor,
        layerAlphaBlend.destinationFactorAlpha.factor)
  }

  /**
   * Sets the colorScale and colorBias for the [SceneLayer]
   *
   * @param scale RGBA The color scaling factor: final color = (texel * colorScale) + colorOffset.
   * @param bias RGBA The color offset added to the texel value.
   */
  fun setColorScaleBias(scale: Vector4, bias: Vector4) {
    scene_.setLayerColorScaleBias(
        id_, scale.x, scale.y, scale.z, scale.w, bias.x, bias.y, bias.z, bias.w)
  }

  /**
   * Sets the z depth for the [SceneLayer]
   *
   * @param zIndex The desired z index.
   */
  fun setZIndex(zIndex: Int) {
    scene_.setLayerZIndex(id_, zIndex)
  }

  /**
   * Sets whether the [SceneLayer] will render secure content
   *
   * @param secure Protects against capture
   */
  fun setSecure(secure: Boolean) {
    scene_.setLayerSecure(id_, secure)
  }

  /**
   * Sets the texture filter and sRGB mode for a texture layer.
   *
   * @param filters texture filter, Nearest or Linear, and also enables sRGB decode when flag is set
   */
  fun setFilters(filters: Int) {
    // The flags are passed through unchanged, so one value carries both the filter choice and the
    // sRGB decode bit.
    scene_.setLayerFilters(id_, filters)
  }

  /**
   * Sets the clip from texture coordinates for the [SceneLayer]
   *
   * @param minUV UV indicating the top left corner which should be included in the texture
   *   sampling.
   * @param maxUV UV indicating the bottom right corner which should be included in the texture
   *   sampling.
   * @param minRightUV The minimum clip for the right eye, if the layer is stereo and uses SideBySide.
   *   Defaults to minUV.
   * @param maxRightUV The maximum clip for the right eye, if the layer is stereo and uses SideBySide.
   *   Defaults to maxUV.
   */
  fun setClip(
      minUV: Vector2,
      maxUV: Vector2,
      minRightUV: Vector2 = minUV,
      maxRightUV: Vector2 = maxUV,
  ) {
    // The right-eye bounds default to the left-eye ones, so two arguments clip both eyes the same
    // way. For example, (0,0) to (0.5,1) samples the left half of the texture for each eye.
    scene_.setLayerClip(
        id_,
        minUV.x,
        minUV.y,
        maxUV.x,
        maxUV.y,
        minRightUV.x,
        minRightUV.y,
        maxRightUV.x,
        maxRightUV.y)
  }
}
