/*
 * Defines a closed set of button styles in two families, regular and circled, each style a
 * singleton object, so a `when` over them can be exhaustive.
 */
package com.meta.spatial.uiset.button.foundation

sealed class ButtonVariant {
  sealed class Regular : ButtonVariant() {
    data object Primary : Regular()

    data object Secondary : Regular()

    data object Bordered : Regular()

    data object Borderless : Regular()

    data object Destructive : Regular()
  }

  sealed class Circled : ButtonVariant() {
    data object Primary : Circled()

    data object Secondary : Circled()

    data object Bordered : Circled()

    data object Borderless : Circled()

    /**
     * Only the circled family has this style; Regular has no counterpart.
     */
    data object BorderlessSecondary : Circled()

    data object Destructive : Circled()
  }
}
