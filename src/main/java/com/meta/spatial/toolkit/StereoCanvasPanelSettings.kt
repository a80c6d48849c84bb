/*
 * Holds the options for a stereo canvas panel and turns them into PanelConfigOptions, taking the
 * texture size and stereo mode from the layout.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

public data class StereoCanvasPanelSettings(
    val shape: MediaPanelShapeOptions = QuadShapeOptions(),
    val perEyeWidthPx: Int,
    val perEyeHeightPx: Int,
    val layout: StereoCanvasLayout = StereoCanvasLayout.Mono,
    val rendering: PanelConfigOptionsModifier = MediaPanelRenderOptions(),
    val enableTransparent: Boolean? = null,
    val style: PanelStyleOptions = PanelStyleOptions(),
    val input: PanelInputOptions = PanelInputOptions(),
) : PanelSettings {
  override fun toPanelConfigOptions(): PanelConfigOptions {
    // Per-eye sizes of zero or less throw before anything is built. Rendering and shape are
    // applied first, then the layout-derived size and mode, then style and input, so later
    // modifiers can overwrite earlier fields.
    require(perEyeWidthPx > 0) { "perEyeWidthPx must be > 0." }
    require(perEyeHeightPx > 0) { "perEyeHeightPx must be > 0." }
    return PanelConfigOptions()
        .also { rendering.applyTo(it) }
        .also { shape.applyTo(it) }
        .apply {
          layoutWidthInPx = layout.fullWidthPx(perEyeWidthPx)
          layoutHeightInPx = layout.fullHeightPx(perEyeHeightPx)
          stereoMode = layout.toStereoMode()
          // A null value leaves whatever the rendering options set.
          this@StereoCanvasPanelSettings.enableTransparent?.let { this.enableTransparent = it }
        }
        .also { style.applyTo(it) }
        .also { input.applyTo(it) }
  }
}
