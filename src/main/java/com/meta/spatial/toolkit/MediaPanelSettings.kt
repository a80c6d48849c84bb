package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Immutable value describing settings for Media Panels. This class combines the provided
 * PanelSettings implementations into a single PanelConfigOptions instance.
 */
class MediaPanelSettings(
    /** Shape settings to be applied. */
    val shape: MediaPanelShapeOptions,

    /** Display settings to be applied. */
    val display: MediaPanelDisplayOptions,

    /** Render settings to be applied (e.g., stereo mode, DRM enablement, z-index). */
    val rendering: MediaPanelRenderOptions = MediaPanelRenderOptions(),

    /** Style settings to be applied. */
    val style: PanelStyleOptions = PanelStyleOptions(),

    /** Input settings to be applied. */
    val input: PanelInputOptions = PanelInputOptions(),
) : PanelSettings {
  /**
   * Converts this media panel configuration into a [PanelConfigOptions] instance.
   *
   * This method applies the contained rendering, shape, display, style, and input settings in order
   * to produce a fully initialized [PanelConfigOptions].
   *
   * @return A [PanelConfigOptions] instance representing this configuration.
   */
  override fun toPanelConfigOptions(): PanelConfigOptions =
      PanelConfigOptions().apply {
        // All modifiers write into the same options object. Rendering goes first, so when several
        // modifiers write the same field, the last one applied keeps its value.
        rendering.applyTo(this)
        shape.applyTo(this)
        display.applyTo(this)
        style.applyTo(this)
        input.applyTo(this)
      }
}
