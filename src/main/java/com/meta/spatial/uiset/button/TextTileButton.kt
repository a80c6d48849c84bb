/*
 * Draws a fixed-size rounded tile that toggles selection without holding any state of its own:
 * colors for the background, label and secondary label are picked from TextTileButtonDefaults
 * according to selected, and a click reports the opposite of selected through onSelectionChange.
 * The caller must feed that value back as selected for the tile to change. One remembered
 * interaction source is shared by scaleOnPressed and clickable, so both react to the same presses.
 * The content stacks an optional icon at the top and the labels at the bottom.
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
import androidx.compose.foundation.layout.padding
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
import com.meta.spatial.uiset.button.foundation.TextTileButtonDefaults
import com.meta.spatial.uiset.theme.LocalShapes
import com.meta.spatial.uiset.theme.LocalTypography
import com.meta.spatial.uiset.util.extension.scaleOnPressed

/**
 * A text tile button - similar to that of TextButton except the content is always tinted a color
 * so as to accommodate styled backgrounds.
 *
 * @param enabled Controls the enabled state of the button. When `false`, this button will not be
 * clickable and is drawn at reduced opacity
 * @param selected whether this button is currently selected or not
 * @param onSelectionChange callback invoked on click with the inverse of [selected]
 */
@Composable
fun TextTileButton(
    label: String,
    onSelectionChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    secondaryLabel: String? = null,
    enabled: Boolean = true,
    selected: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
) {
  // Remembered so the same source survives recomposition; a new one each time would cut
  // scaleOnPressed off from the presses clickable reports.
  val interactionSource = remember { MutableInteractionSource() }

  val colors = TextTileButtonDefaults.colors()
  // Reading value takes the current color from the returned State, so this composable recomposes
  // when the selection changes it.
  val backgroundColor = colors.backgroundColor(selected).value

  val primaryColor = colors.primaryColor(selected).value

  val secondaryColor = colors.secondaryColor(selected).value

  val contentPadding = dimensionResource(R.dimen.spacing_12)
  val shape = LocalShapes.current.medium

  // Both branches apply the same size, so a disabled tile keeps its footprint and only fades to 35
  // percent opacity.
  val clickableModifier =
      if (enabled) {
        modifier.size(
            width = dimensionResource(R.dimen.text_tile_button_width),
            height = dimensionResource(R.dimen.text_tile_button_height))
      } else {
        modifier
            .size(
                width = dimensionResource(R.dimen.text_tile_button_width),
                height = dimensionResource(R.dimen.text_tile_button_height))
            .then(Modifier.alpha(0.35f))
      }

  // The background is drawn with the shape before clip, and clip comes before clickable, so the
  // press indication stays inside the rounded shape. The click lambda is remembered per selected
  // and onSelectionChange, so with selected false a click calls onSelectionChange(true).
  Box(
      modifier =
          Modifier.scaleOnPressed(interactionSource = interactionSource)
              .then(clickableModifier)
              .background(backgroundColor, shape)
              .clip(shape)
              .semantics(mergeDescendants = false, properties = { role = Role.Button })
              .clickable(
                  interactionSource = interactionSource,
                  indication = LocalIndication.current,
                  enabled = enabled,
                  onClick =
                      remember(selected, onSelectionChange) { { onSelectionChange(!selected) } },
                  role = Role.Button),
      contentAlignment = Alignment.CenterStart) {
        // With an icon, SpaceBetween pins the icon to the top and the labels to the bottom.
        // Without one, Bottom keeps the labels at the bottom as well.
        Column(
            modifier = Modifier.padding(contentPadding).fillMaxSize(),
            verticalArrangement = if (icon != null) Arrangement.SpaceBetween else Arrangement.Bottom,
            horizontalAlignment = Alignment.Start) {
              if (icon != null) {
                Box(
                    modifier = Modifier.size(dimensionResource(R.dimen.button_icon_size)),
                    contentAlignment = Alignment.TopStart) {
                      // The icon receives primaryColor through LocalContentColor, so content that
                      // reads it matches the main label.
                      CompositionLocalProvider(LocalContentColor provides primaryColor) { icon() }
                    }
              }
              Column(
                  verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = label,
                        color = primaryColor,
                        style = LocalTypography.current.body1Strong)
                    // Only null hides the secondary line; an empty string still adds a Text.
                    if (secondaryLabel != null) {
                      Text(
                          text = secondaryLabel,
                          color = secondaryColor,
                          style = LocalTypography.current.body2)
                    }
                  }
            }
      }
}
