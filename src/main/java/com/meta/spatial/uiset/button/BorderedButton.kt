/*
 * Provides two composable wrappers that draw bordered buttons by handing all drawing and input
 * handling to ButtonImpl: a labelled button using the regular bordered variant, and an icon-only
 * button using the circled bordered variant. Each keeps its own remembered interaction source and
 * passes its color argument on as the border color, separate from the colors set.
 */
package com.meta.spatial.uiset.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.meta.spatial.uiset.button.foundation.BorderedButtonColors
import com.meta.spatial.uiset.button.foundation.BorderedButtonDefaults
import com.meta.spatial.uiset.button.foundation.ButtonImpl
import com.meta.spatial.uiset.button.foundation.ButtonVariant

@Composable
public fun BorderedButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable (() -> Unit)? = null,
    enabled: Boolean = true,
    selected: Boolean = false,
    colors: BorderedButtonColors = BorderedButtonDefaults.colors(),
    color: Color? = null,
    style: TextStyle? = null,
    horizontal: Alignment.Horizontal = Alignment.CenterHorizontally
) {

    // Remembered so the same interaction source survives recomposition; creating a new one each
    // time would lose any pressed or hovered state tracked through it.
    val interactionSource = remember { MutableInteractionSource() }

    ButtonImpl(
        onClick = onClick,
        variant = ButtonVariant.Regular.Bordered,
        interactionSource = interactionSource,
        modifier = modifier,
        label = label,
        icon = icon,
        enabled = enabled,
        selected = selected,
        colors = colors,
        borderColor = color,
        style = style,
        horizontal = horizontal
    )
}

@Composable
public fun BorderedIconButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: BorderedButtonColors = BorderedButtonDefaults.colors(),
    color: Color? = null,
    enabled: Boolean = true,
    selected: Boolean = false
) {
    // The caller's modifier sizes and places this Box, not the button itself; if the Box ends up
    // larger than the button, the button sits at its top-left corner.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val interactionSource = remember { MutableInteractionSource() }
        // Label, modifier, style and alignment are left at ButtonImpl's defaults.
        ButtonImpl(
            icon = icon,
            onClick = onClick,
            enabled = enabled,
            variant = ButtonVariant.Circled.Bordered,
            selected = selected,
            colors = colors,
            borderColor = color,
            interactionSource = interactionSource
        )
    }
}
