package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * One group of panel options (shape, display, rendering, style, input) that writes its values into
 * a [PanelConfigOptions] when a [PanelSettings] builds its config.
 */
interface PanelConfigOptionsModifier {
  /** Writes this group's values into [options]. */
  fun applyTo(options: PanelConfigOptions)
}
