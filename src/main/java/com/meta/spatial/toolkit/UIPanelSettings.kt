/*
 * Collects five option groups, each with a default, and converts them into a single
 * PanelConfigOptions that the runtime panel is created from.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

class UIPanelSettings(
    val shape: UIPanelShapeOptions = QuadShapeOptions(),
    val display: UIPanelDisplayOptions = ScreenFractionDisplayOptions(),
    val rendering: UIPanelRenderOptions = UIPanelRenderOptions(),
    val style: PanelStyleOptions = PanelStyleOptions(),
    val input: PanelInputOptions = PanelInputOptions(),
) : PanelSettings {
  // Builds a new PanelConfigOptions on each call and lets every option group apply its values.
  @Suppress("ktlint:standard:property-naming") override fun toPanelConfigOptions(): PanelConfigOptions {
    val _config = PanelConfigOptions()
    // Groups apply in this fixed order, so a field set by two groups ends with the later group's
    // value.
    rendering.applyTo(_config)
    shape.applyTo(_config)
    display.applyTo(_config)
    style.applyTo(_config)
    input.applyTo(_config)
    return _config
  }
}
