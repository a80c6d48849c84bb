/*
 * Wraps the shared ButtonImpl to give three primary-emphasis buttons: one with a text label and
 * two with only an icon. Each entry point remembers its own interaction source, picks a
 * ButtonVariant and forwards its arguments, so all drawing and click handling happen inside
 * ButtonImpl. The label button maps its public parameters onto ButtonImpl's names. The two icon
 * buttons differ only in the variant they pass.
 */
package com.meta.spatial.uiset.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.meta.spatial.uiset.button.foundation.ButtonImpl
import com.meta.spatial.uiset.button.foundation.ButtonVariant
import com.meta.spatial.uiset.button.foundation.PrimaryButtonColors
import com.meta.spatial.uiset.button.foundation.PrimaryButtonDefaults

/** Regular button with a text label and primary emphasis, styled via [PrimaryButtonColors]. */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    colors: PrimaryButtonColors = PrimaryButtonDefaults.colors(),
    labelTextStyle: TextStyle? = null,
    contentAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    expanded: Boolean = false,
) {
    // remember keeps one interaction source per call site across recompositions, rather than
    // creating a fresh source on each pass.
    val interactionSource = remember { MutableInteractionSource() }
    val variant = ButtonVariant.Regular.Primary

    // Parameters are renamed on the way through: leadingIcon becomes icon, labelTextStyle becomes
    // style (null is passed as is), contentAlignment becomes horizontal, and expanded becomes
    // fillWidth.
    ButtonImpl(
        onClick = onClick,
        interactionSource = interactionSource,
        modifier = modifier,
        variant = variant,
        label = label,
        icon = leadingIcon,
        enabled = enabled,
        loading = loading,
        colors = colors,
        style = labelTextStyle,
        horizontal = contentAlignment,
        fillWidth = expanded,
    )
}

/** Regular button with a single icon and primary emphasis. */
@Composable
fun PrimaryIconButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: PrimaryButtonColors = PrimaryButtonDefaults.colors(),
    enabled: Boolean = true
) {
    val interactionSource = remember { MutableInteractionSource() }
    val variant = ButtonVariant.Regular.Primary

    // No label, loading or fillWidth is passed here, so ButtonImpl's own defaults for them apply.
    // Text style is fixed at null and alignment at centre.
    ButtonImpl(
        onClick = onClick,
        modifier = modifier,
        interactionSource = interactionSource,
        variant = variant,
        icon = icon,
        enabled = enabled,
        colors = colors,
        style = null,
        horizontal = Alignment.CenterHorizontally
    )
}

/** Circular button with a single icon and primary emphasis. */
@Composable
fun PrimaryCircleButton(
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: PrimaryButtonColors = PrimaryButtonDefaults.colors(),
    enabled: Boolean = true
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Circled.Primary is the only argument that differs from PrimaryIconButton, so the circular
    // shape comes entirely from the variant.
    val variant = ButtonVariant.Circled.Primary

    ButtonImpl(
        onClick = onClick,
        modifier = modifier,
        interactionSource = interactionSource,
        variant = variant,
        icon = icon,
        enabled = enabled,
        colors = colors,
        style = null,
        horizontal = Alignment.CenterHorizontally
    )
}
