package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * A [PanelSettings] for use with panels that have the intent of rendering video or video-like
 * content.
 */
public class ReadableMediaPanelSettings(
  /**
   * Passes options to control the shape and size of the panel.
   */
  public val shape: MediaPanelShapeOptions = QuadShapeOptions(),

  /**
   * Passes options to control movement and sizing of the panel within space.
   */
  public val display: MediaPanelDisplayOptions,

  public val rendering: ReadableMediaPanelRenderOptions = ReadableMediaPanelRenderOptions(),

  /**
   * Options that control the visual style of the panel.
   */
  public val style: PanelStyleOptions = PanelStyleOptions(),

  /**
   * Options that control how the panel may or may not be interacted with.
   */
  public val input: PanelInputOptions = PanelInputOptions(),

  ) : PanelSettings {
  /**
   * Each call builds fresh options, so returned objects are never shared between panels.
   */
  override fun toPanelConfigOptions(): PanelConfigOptions =
    PanelConfigOptions().also { panelConfigOptions ->
      rendering.applyTo(panelConfigOptions)
      // Modifiers run in a fixed order (rendering, shape, display, style, input); a later one
      // overwrites any field an earlier one set.
      shape.applyTo(panelConfigOptions)
      display.applyTo(panelConfigOptions)
      style.applyTo(panelConfigOptions)
      input.applyTo(panelConfigOptions)
    }
}
