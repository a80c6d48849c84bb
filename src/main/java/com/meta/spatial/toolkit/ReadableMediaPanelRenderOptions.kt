package com.meta.spatial.toolkit

import com.meta.spatial.runtime.LayerConfig
import com.meta.spatial.runtime.PanelConfigOptions
import com.meta.spatial.runtime.SamplerConfig
import com.meta.spatial.runtime.StereoMode

/**
 * Render settings for media panels; applying them always forces a scene texture and picks mesh or
 * layer output from renderMode.
 */
public data class ReadableMediaPanelRenderOptions(
  val mips: Int = 1,
  val stereoMode: StereoMode = StereoMode.None,
  /**
   * The sampler configuration for the video panel. If the video has high frequency details or
   * many small stripes or grids, use a highly anisotropic filtering. Note that this technique is not
   * recommended if the application is using simulcast encoding for the video frames, in which case
   * you may see artifacts after frame switches between different quality levels. In simulcast, it
   * is better to use bilinear filtering for 2D images/video with max anisotropic value = 1.
   * Ultimately, you have to check your own content on the panel placed in your scene to see the
   * effects of texture filtering.
   */
  val samplerConfig: SamplerConfig = PanelConfigOptions.DEFAULT_PANEL_SAMPLER,
  /** Whether the panel is rendered onto a mesh or as a compositor layer. */
  val renderMode: PanelRenderMode = PanelRenderMode.Layer(),
  val zIndex: Int = 0,
): PanelConfigOptionsModifier {
  override fun applyTo(options: PanelConfigOptions) {
    with(options) {
      this.mips = this@ReadableMediaPanelRenderOptions.mips
      this.forceSceneTexture = true
      this.stereoMode = this@ReadableMediaPanelRenderOptions.stereoMode
      this.samplerConfig = this@ReadableMediaPanelRenderOptions.samplerConfig
      val renderMode = this@ReadableMediaPanelRenderOptions.renderMode
      when (renderMode) {
        is PanelRenderMode.Mesh -> {
          // Mesh mode only clears layerConfig; blend type and feathered-edge fields keep whatever
          // values they already had.
          layerConfig = null
        }
        is PanelRenderMode.Layer -> {
          layerBlendType = renderMode.layerBlendType
          enableLayerFeatheredEdge = renderMode.enableLayerFeatheredEdge
          // A null filter set becomes 0, and zIndex reaches the options only in layer mode, since
          // mesh mode never reads it.
          layerConfig =
            LayerConfig(
              filters = renderMode.filters ?: 0,
              zIndex = this@ReadableMediaPanelRenderOptions.zIndex,
            )
        }
      }
    }
  }
}
