package com.meta.spatial.toolkit

import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.SamplerConfig
import com.meta.spatial.runtime.StereoMode

/**
 * Immutable value describing settings for rendering specific to media panels.
 *
 * This class is a implementation of [PanelConfigOptionsModifier] and generally not used on its own.
 */
@ExposedCopyVisibility
data class MediaPanelRenderOptions
/**
 * The constructor is internal, but ExposedCopyVisibility keeps copy() public, so existing
 * instances can be copied with changes from outside.
 */
internal constructor(
  /** Indicates whether this media panel contains DRM-protected content. */
  val isDRM: Boolean = false,

  /** Determines the stereo mode used for rendering (e.g., None). */
  val stereoMode: StereoMode = StereoMode.None,

  /** Sampler configuration that controls filtering or addressing for textures. */
  val samplerConfig: SamplerConfig = PanelConfigOptions.DEFAULT_PANEL_SAMPLER,

  /** Layer filters passed to the compositor layer. */
  val layerFilters: Int = 0,

  /** Defines the z-index for compositor layering. */
  val zIndex: Int = 0,
) : PanelConfigOptionsModifier {
  /**
   * Applies render options specific to media panels to the given [PanelConfigOptions].
   *
   * @param options The panel configuration to modify.
   */
  override fun applyTo(options: PanelConfigOptions) {
    // These fields are forced regardless of what was set before. Any modifier applied later can
    // still overwrite them.
    options.apply {
      mips = 1
      forceSceneTexture = false
      enableTransparent = false
      effectShader = ""
      alphaMode = AlphaMode.OPAQUE
      stereoMode = this@MediaPanelRenderOptions.stereoMode
      samplerConfig = this@MediaPanelRenderOptions.samplerConfig
      // A new LayerConfig replaces any earlier one as a whole.
      layerConfig =
          LayerConfig(
              zIndex = zIndex,
              secure = isDRM,
              filters = layerFilters,
          )
    }
  }
}
