package com.meta.spatial.uiset.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.meta.spatial.uiset.button.foundation.ButtonImpl
import com.meta.spatial.uiset.button.foundation.ButtonVariant

/**
 * Button with a destructive action.
 * Eg. "Delete file"
 *
 * @param label text to display (should be of format `[verb] [noun]`, capitalizing first letter, eg. Delete file)
 * @param onClick callback invoked when user presses the button
 * @param enabled whether or not the button is enabled
 * @param icon optional icon to display next to text
 * @param fullWidth whether or not the button should fill the max width
 */
@Composable
fun DestructiveButton(
    label: String,
    onClick: () -> Unit,
    icon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    fullWidth: Boolean = false
) {
  // remember keeps one MutableInteractionSource across recompositions, so press and hover state
  // tracked by ButtonImpl survives redraws; creating it without remember would reset that state
  // each recomposition.
  val source = remember { MutableInteractionSource() }
  ButtonImpl(
      onClick = onClick,
      variant = ButtonVariant.Regular.Destructive,
      interactionSource = source,
      label = label,
      icon = icon,
      enabled = enabled,
      fillWidth = fullWidth)
}

/**
 * Icon button with a destructive action.
 * Same as [DestructiveButton] but without a label.
 *
 * @param onClick callback invoked when user presses the button
 * @param enabled whether or not the button is enabled
 * @param icon icon to display
 */
@Composable
fun DestructiveIconButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
  // Same reasoning as DestructiveButton: one remembered source per button instance.
  val source = remember { MutableInteractionSource() }
  // No label or fullWidth is passed, so ButtonImpl's defaults for those apply.
  ButtonImpl(
      onClick = onClick,
      variant = ButtonVariant.Regular.Destructive,
      interactionSource = source,
      icon = icon,
      enabled = enabled)
}

/**
 * Icon-only circle button with a destructive action.
 * Same as [DestructiveButton] but without a label.
 *
 * @param onClick callback invoked when user presses the button
 * @param enabled whether or not the button is enabled
 * @param icon icon to display
 */
@Composable
fun DestructiveCircleButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
  val source = remember { MutableInteractionSource() }
  // Only the Circled variant differs from DestructiveIconButton; the arguments are otherwise
  // identical.
  ButtonImpl(
      onClick = onClick,
      variant = ButtonVariant.Circled.Destructive,
      interactionSource = source,
      icon = icon,
      enabled = enabled)
}
