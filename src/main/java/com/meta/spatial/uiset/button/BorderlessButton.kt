/*
 * Declares composable wrappers that each call ButtonImpl with a fixed borderless variant and their
 * own remembered MutableInteractionSource, passing the caller's click handler, icon and enabled
 * flag straight through. Regular variants make label or icon-only buttons, and Circled variants
 * make round icon buttons. The wrappers keep no state of their own, so every look and behaviour
 * beyond the chosen variant comes from ButtonImpl.
 */
package com.meta.spatial.uiset.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.meta.spatial.uiset.button.foundation.ButtonImpl
import com.meta.spatial.uiset.button.foundation.ButtonVariant
import com.meta.spatial.uiset.button.foundation.SecondaryButtonColors
import com.meta.spatial.uiset.button.foundation.SecondaryButtonDefaults

/**
 * Label button; expanded is passed as ButtonImpl's fillWidth, and icon stays optional, so a null
 * icon leaves only the label to draw.
 */
@Composable
fun BorderlessButton(
    label: String,
    onClick: () -> Unit,
    icon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    selected: Boolean = false,
    expanded: Boolean = false,
) {
  // The selected flag is passed on, so a selected button keeps its pressed look without
  // being touched. The interaction source is remembered so press state survives recomposition.
  ButtonImpl(
      variant = ButtonVariant.Regular.Borderless,
      interactionSource = remember { MutableInteractionSource() },
      onClick = onClick,
      label = label,
      icon = icon,
      enabled = enabled,
      selected = selected,
      fillWidth = expanded)
}

/**
 * Icon-only form of the Regular borderless button; label, selected and width are not passed, so
 * ButtonImpl's own defaults apply to them.
 */
@Composable
fun BorderlessIconButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
  ButtonImpl(
      variant = ButtonVariant.Regular.Borderless,
      interactionSource = remember { MutableInteractionSource() },
      onClick = onClick,
      icon = icon,
      enabled = enabled)
}

/**
 * Same inputs as BorderlessIconButton, but with the Circled variant, so only the shape variant
 * differs.
 */
@Composable
fun BorderlessCircleButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
  ButtonImpl(
      variant = ButtonVariant.Circled.Borderless,
      interactionSource = remember { MutableInteractionSource() },
      onClick = onClick,
      icon = icon,
      enabled = enabled)
}

/**
 * Colors default to SecondaryButtonDefaults.colors(), read on each call, so callers change the
 * palette only by passing their own SecondaryButtonColors.
 */
@Composable
fun BorderlessSecondaryCircleButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: SecondaryButtonColors = SecondaryButtonDefaults.colors(),
    enabled: Boolean = true,
) {
  // Unlike the other wrappers, this one forwards a caller modifier and colors and centers
  // circular content horizontally.
  ButtonImpl(
      variant = ButtonVariant.Circled.BorderlessSecondary,
      interactionSource = remember { MutableInteractionSource() },
      modifier = modifier,
      onClick = onClick,
      icon = icon,
      enabled = enabled,
      colors = colors,
      horizontal = Alignment.CenterHorizontally,
  )
}
