/*
 * Wraps a slider composable with optional helper content below it. With neither labels nor
 * markers, the slider alone takes the caller's modifier. Otherwise a column stacks the slider, a
 * spacer of the given size, and a full-width row that pushes its children toward the edges. Labels
 * show as two secondary-colored texts, and markers as two centered 16 dp boxes.
 */
package com.meta.spatial.uiset.slider.foundation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.theme.SpatialTheme

@Composable
fun SpatialSliderHelperWrapper(
    modifier: Modifier = Modifier,
    slider: @Composable (modifier: Modifier) -> Unit,
    spacing: Dp,
    labels: Pair<String, String>? = null,
    markers: Pair<@Composable () -> Unit, @Composable () -> Unit>? = null
) {
  val hasHelpers = labels != null || markers != null

  if (!hasHelpers) {
    slider.invoke(modifier)
  } else {
    Column(modifier = modifier) {
      // The outer modifier already sits on the column, so the slider gets a plain Modifier here.
      slider.invoke(Modifier)
      Spacer(modifier = Modifier.size(spacing))
      // SpaceBetween spreads all children across the row, so with both labels and markers set,
      // four items appear in the order label, label, marker, marker.
      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically) {
            labels?.let {
              Text(
                  text = labels.first,
                  style =
                      SpatialTheme.typography.body2.copy(
                          color = SpatialTheme.colorScheme.secondaryAlphaBackground))
              Text(
                  text = labels.second,
                  style =
                      SpatialTheme.typography.body2.copy(
                          color = SpatialTheme.colorScheme.secondaryAlphaBackground))
            }

            markers?.let {
              Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                markers.first.invoke()
              }
              Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                markers.second.invoke()
              }
            }
          }
    }
  }
}
