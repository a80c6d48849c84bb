package com.meta.spatial.uiset.dropdown.foundation

/**
 * Controls what the Dropdown displays when no item is selected.
 *
 * @property ShowIcon Show the icon in the button when no item is selected.
 * @property ShowPlaceholder Show the placeholder text in the button when no item is selected.
 */
enum class DropdownInitialBehavior {
  /**
   * These values only affect the button while nothing is selected.
   */
  ShowIcon,
  ShowPlaceholder,
}
