/*
 * Composes SpatialSlider with SliderStyle.LARGE inside SpatialSliderHelperWrapper and keeps no
 * state of its own. Value, enabled, content and both callbacks go to the slider; labels, icons and
 * the caller's modifier go to the wrapper.
 */
package com.meta.spatial.uiset.slider

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.slider.foundation.SliderStyle
import com.meta.spatial.uiset.slider.foundation.SpatialSlider
import com.meta.spatial.uiset.slider.foundation.SpatialSliderHelperWrapper

@Composable
fun SpatialSliderLarge(
    onChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
    value: Float = 0f,
    onValueChangeFinished: () -> Unit = {},
    content: (@Composable () -> Unit)? = null,
    labels: Pair<String, String>? = null,
    icons: Pair<@Composable () -> Unit, @Composable () -> Unit>? = null,
    enabled: Boolean = true,
) {
  // Spacing is fixed at 8.dp. The slider takes the modifier the wrapper hands to this lambda, not
  // the caller's, so the caller's modifier only affects the wrapper.
  SpatialSliderHelperWrapper(
      spacing = 8.dp,
      labels = labels,
      markers = icons,
      modifier = modifier,
      slider = { sliderModifier ->
        SpatialSlider(
            value = value,
            onChanged = onChanged,
            modifier = sliderModifier,
            enabled = enabled,
            onValueChangeFinished = onValueChangeFinished,
            style = SliderStyle.LARGE,
            content = content,
        )
      },
  )
}
