/*
 * Draws a fixed-size rounded tile with an icon above a label, coloured by ButtonShelfDefaults
 * according to `selected`. A click reports the flipped selection through `onSelectionChange`, but
 * the tile keeps no selection state of its own, so the caller must pass the new value back as
 * `selected`. One interaction source drives both the press scaling and the click indication.
 */
package com.meta.spatial.uiset.button

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.meta.spatial.uiset.R
import com.meta.spatial.uiset.button.foundation.ButtonShelfDefaults
import com.meta.spatial.uiset.theme.LocalShapes
import com.meta.spatial.uiset.theme.LocalTypography
import com.meta.spatial.uiset.util.extension.scaleOnPressed

/**
 * Button Shelf component showing an icon above a label in a Column.
 *
 * @param modifier the [Modifier] to be applied to this button shelf
 * @param icon the [Composable] to be displayed in button shelf
 * @param label the button label
 * @param enabled whether the button is enabled, default true
 * @param selected whether the button is selected, defaults false
 * @param onSelectionChange callback invoked when the selected status changes
 */
@Composable
fun ButtonShelf(
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
    label: String,
    enabled: Boolean = true,
    selected: Boolean = false,
    onSelectionChange: (Boolean) -> Unit,
) {

  // Both scaleOnPressed and clickable receive this source, so presses detected by clickable
  // animate the scale; remember keeps the same instance across recompositions.
  val interactionSource = remember { MutableInteractionSource() }
  val containerColor = ButtonShelfDefaults.colors().backgroundColor(selected)
  val contentColor = ButtonShelfDefaults.colors().foregroundColor(selected)
  // Applied only in the disabled branch below, where clicks are also turned off.
  val buttonOpacity = 0.35f
  // The same shape is used for the background and the clip, so the indication and content stay
  // inside the rounded corners.
  val buttonClip = LocalShapes.current.medium

  // The click handler is remembered per (onSelectionChange, selected) pair. With selected=false a
  // click sends true, and if the caller never updates `selected`, every later click sends true
  // again.
  Box(
      Modifier.scaleOnPressed(interactionSource = interactionSource)
          .then(
              if (enabled) {
                modifier.size(
                    dimensionResource(R.dimen.button_shelf_width),
                    dimensionResource(R.dimen.button_shelf_height))
              } else {
                // Same size as the enabled branch, plus dimming by buttonOpacity.
                modifier
                    .size(
                        dimensionResource(R.dimen.button_shelf_width),
                        dimensionResource(R.dimen.button_shelf_height))
                    .alpha(buttonOpacity)
              })
          .background(containerColor.value, shape = buttonClip)
          .clip(buttonClip)
          .semantics(mergeDescendants = false) { role = Role.Button }
          .clickable(
              interactionSource = interactionSource,
              indication = LocalIndication.current,
              enabled = enabled,
              role = Role.Button,
              onClick = remember(onSelectionChange, selected) { { onSelectionChange(!selected) } }),
      contentAlignment = Alignment.CenterStart) {
        // Spacing between icon and label comes from spacing_8, and the pair is centred vertically
        // in the tile.
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement =
                Arrangement.spacedBy(
                    space = dimensionResource(R.dimen.spacing_8),
                    alignment = Alignment.CenterVertically)) {
              Box(
                  modifier = Modifier.size(dimensionResource(R.dimen.button_icon_size)),
                  contentAlignment = Alignment.TopStart) {
                    // Content that reads LocalContentColor, such as a default-tinted Icon, picks
                    // up the same selection colour as the label.
                    CompositionLocalProvider(LocalContentColor provides contentColor.value) {
                      icon.invoke()
                    }
                  }
              // Uses the same foreground colour as the icon, so both switch together when
              // `selected` changes.
              Text(
                  text = label,
                  color = contentColor.value,
                  style = LocalTypography.current.body1,
              )
            }
      }
}
