package com.meta.spatial.uiset.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.meta.spatial.uiset.button.foundation.ButtonImpl
import com.meta.spatial.uiset.button.foundation.ButtonVariant
import com.meta.spatial.uiset.button.foundation.SecondaryButtonColors
import com.meta.spatial.uiset.button.foundation.SecondaryButtonDefaults

/**
 * Secondary button with a label, optional leading icon and action callback.
 *
 * @param label Primary label of the button.
 * @param onClick Callback invoked when the button is activated.
 * @param modifier Compose [Modifier] applied to the button.
 * @param leadingIcon Optional leading icon slot.
 * @param enabled Indicates whether the button responds to interaction.
 * @param loading Indicates whether the button shows its loading state.
 * @param colors Color configuration resolved from [SecondaryButtonDefaults].
 * @param labelTextStyle Optional override for the label text style.
 * @param labelAlignment The horizontal alignment of the label text.
 * @param expanded Whether the button fills the width it is given.
 */
@Composable
fun SecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    colors: SecondaryButtonColors = SecondaryButtonDefaults.colors(),
    labelTextStyle: TextStyle? = null,
    labelAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    expanded: Boolean = false,
) {
  // remember keeps one interaction source per button instance across recompositions, so press and
  // hover state are not reset each time the button recomposes.
  val source = remember { MutableInteractionSource() }
  // A null labelTextStyle is passed through as the style, leaving the label without a style
  // override.
  ButtonImpl(
      variant = ButtonVariant.Regular.Secondary,
      onClick = onClick,
      label = label,
      icon = leadingIcon,
      enabled = enabled,
      interactionSource = source,
      loading = loading,
      colors = colors,
      modifier = modifier,
      style = labelTextStyle,
      horizontal = labelAlignment,
      fillWidth = expanded,
  )
}

/**
 * Secondary button dedicated to icon content.
 *
 * Based on [ButtonImpl].
 *
 * @param icon Custom icon composable drawn in the centre of the button.
 * @param onClick Callback invoked when the button is activated.
 * @param modifier Compose [Modifier] applied to the button.
 * @param colors Color configuration resolved from [SecondaryButtonDefaults].
 * @param enabled Indicates whether the button responds to interaction.
 */
@Composable
fun SecondaryIconButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: SecondaryButtonColors = SecondaryButtonDefaults.colors(),
    enabled: Boolean = true,
) {
  // Held across recompositions for the same reason as in SecondaryButton, so interaction state
  // survives them.
  val source = remember { MutableInteractionSource() }
  // No label or loading state is passed here, so ButtonImpl's defaults for those apply, and the
  // icon fills the icon slot as the only content.
  ButtonImpl(
      onClick = onClick,
      enabled = enabled,
      interactionSource = source,
      icon = icon,
      variant = ButtonVariant.Regular.Secondary,
      colors = colors,
      modifier = modifier,
      style = null,
      horizontal = Alignment.CenterHorizontally,
  )
}

/**
 * Circular secondary button dedicated to icon content.
 *
 * @param icon Custom icon composable drawn in the centre of the button.
 * @param onClick Callback invoked when the button is activated.
 * @param modifier Compose [Modifier] applied to the button.
 * @param colors Color configuration resolved from [SecondaryButtonDefaults].
 * @param enabled Indicates whether the button responds to interaction.
 */
@Composable
fun SecondaryCircleButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: SecondaryButtonColors = SecondaryButtonDefaults.colors(),
    enabled: Boolean = true,
) {
  // Each circle button keeps its own remembered interaction source, so state is never shared
  // between buttons.
  val source = remember { MutableInteractionSource() }
  // The same call as SecondaryIconButton except for the variant; ButtonVariant.Circled.Secondary
  // is what makes this button circular.
  ButtonImpl(
      onClick = onClick,
      enabled = enabled,
      interactionSource = source,
      icon = icon,
      variant = ButtonVariant.Circled.Secondary,
      colors = colors,
      modifier = modifier,
      style = null,
      horizontal = Alignment.CenterHorizontally,
  )
}
