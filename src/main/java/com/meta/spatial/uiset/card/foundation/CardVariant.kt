package com.meta.spatial.uiset.card.foundation

/** Defines the kind of card applied to card composables. */
sealed class CardVariant {

  /** Primary cards have a solid background with an elevation */
  data object Primary : CardVariant()

  /** Secondary cards have a solid background with no elevation */
  data object Secondary : CardVariant()

  /** Outlined cards have a border outline and no elevation */
  data object Outlined : CardVariant()
}
