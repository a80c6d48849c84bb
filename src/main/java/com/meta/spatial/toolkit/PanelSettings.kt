package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/** Settings of a panel that combine their option groups into one [PanelConfigOptions]. */
interface PanelSettings {
  /** Builds the [PanelConfigOptions] that the panel is created with. */
  fun toPanelConfigOptions(): PanelConfigOptions
}
