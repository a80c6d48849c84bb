/*
 * Maps each of three slider sizes to fixed dimensions for track height, icon size and touch
 * indicator.
 */
package com.meta.spatial.uiset.slider.foundation

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal enum class SliderStyle {
  LARGE,
  MEDIUM,
  SMALL;

  fun trackHeight(): Dp =
      when (this) {
        LARGE -> 40.dp
        MEDIUM -> 28.dp
        SMALL -> 8.dp
      }

  fun iconSize(): Dp =
      when (this) {
        LARGE -> 24.dp
        // Only LARGE has an icon size above 0.dp.
        MEDIUM -> 0.dp
        SMALL -> 0.dp
      }

  fun touchIndicatorSize(): Dp =
      when (this) {
        LARGE -> 32.dp
        MEDIUM -> 20.dp
        SMALL -> 6.dp
      }
}
