package com.meta.spatial.toolkit

import com.meta.spatial.runtime.PanelConfigOptions

/**
 * Options to control the casting pipeline for a panel.
 *
 * This is similar to a PanelRegistration but focused on the way the panel handles input.
 *
 * @param clickButtons Buttons that will trigger click events for the Panel and its contents.
 */
open class PanelInputOptions(
    open val clickButtons: Int = PanelConfigOptions.DEFAULT_CLICK_BUTTONS
) : PanelConfigOptionsModifier {
  /**
   * @hide
   */
  override fun applyTo(options: PanelConfigOptions) {
    // This overwrites any earlier clickButtons value, so the default argument resets it to
    // DEFAULT_CLICK_BUTTONS.
    options.clickButtons = clickButtons
  }
}
