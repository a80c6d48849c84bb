package com.meta.spatial.uiset.dropdown.foundation

/**
 * Visual variants of the dropdown pill: a Standard or an Icon pill, each either Borderless or
 * Filled.
 */
sealed class DropdownPillVariant {
  /**
   * Sealed nesting lets a when over Standard or Icon cover both styles exhaustively.
   */
  sealed class Standard : DropdownPillVariant() {
    data object Borderless : Standard()

    data object Filled : Standard()
  }

  sealed class Icon : DropdownPillVariant() {
    data object Borderless : Icon()

    data object Filled : Icon()
  }
}
