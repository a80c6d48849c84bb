/*
 * Draws the shared body behind every button variant. Background and foreground colors come either
 * from a caller-supplied colors object cast by variant or from that variant's defaults. Size,
 * shape and padding depend on whether the variant is circled. The result is a Box with press
 * scaling, border, fill, selection overlay, hover and click handling, around a Row holding an
 * optional icon slot and label. One interactionSource feeds scaleOnPressed, hoverable and
 * clickable, so press and hover drive both the scale effect and the indication. While loading, a
 * progress ring replaces the icon and clicks are turned off.
 */
package com.meta.spatial.uiset.button.foundation

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.R
import com.meta.spatial.uiset.theme.LocalColorScheme
import com.meta.spatial.uiset.theme.LocalShapes
import com.meta.spatial.uiset.theme.LocalTypography
import com.meta.spatial.uiset.util.extension.scaleOnPressed

/**
 * Renders one button for the given variant. The colors argument is untyped, so the caller must
 * pass the colors class that matches the variant's family, e.g. PrimaryButtonColors for either
 * Primary variant. A mismatched type throws ClassCastException at the cast below. A null fillWidth
 * behaves like false, and label and icon may each be absent.
 */
@Composable
internal fun ButtonImpl(
    onClick: () -> Unit,
    variant: ButtonVariant,
    interactionSource: MutableInteractionSource,
    modifier: Modifier = Modifier,
    label: String? = null,
    icon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    fillWidth: Boolean? = false,
    colors: Any? = null,
    borderColor: Color? = null,
    style: TextStyle? = null,
    horizontal: Alignment.Horizontal = Alignment.CenterHorizontally,
    loading: Boolean = false,
    selected: Boolean = false,
) {
    // With colors given, the variant decides which colors class to read;
    // Circled.BorderlessSecondary reads SecondaryButtonColors, not BorderlessButtonColors. With
    // colors null, the Elvis branch falls back to the family's defaults.
    val backgroundColor =
        colors?.let {
            when (variant) {
                is ButtonVariant.Regular.Primary -> {
                    (colors as PrimaryButtonColors).backgroundColor
                }
                is ButtonVariant.Circled.Primary -> {
                    (colors as PrimaryButtonColors).backgroundColor
                }

                is ButtonVariant.Regular.Secondary -> {
                    (colors as SecondaryButtonColors).backgroundColor
                }
                is ButtonVariant.Circled.Secondary -> {
                    (colors as SecondaryButtonColors).backgroundColor
                }

                is ButtonVariant.Regular.Borderless -> {
                    (colors as BorderlessButtonColors).backgroundColor
                }
                is ButtonVariant.Circled.Borderless -> {
                    (colors as BorderlessButtonColors).backgroundColor
                }
                is ButtonVariant.Circled.BorderlessSecondary -> {
                    (colors as SecondaryButtonColors).backgroundColor
                }

                is ButtonVariant.Regular.Destructive -> {
                    (colors as DestructiveButtonColors).backgroundColor
                }
                is ButtonVariant.Circled.Destructive -> {
                    (colors as DestructiveButtonColors).backgroundColor
                }
                is ButtonVariant.Regular.Bordered -> {
                    (colors as BorderedButtonColors).backgroundColor
                }
                is ButtonVariant.Circled.Bordered -> {
                    (colors as BorderedButtonColors).backgroundColor
                }
            }
        } ?: when (variant) {
            is ButtonVariant.Regular.Primary,
            is ButtonVariant.Circled.Primary,
            -> {
                PrimaryButtonDefaults.colors().backgroundColor
            }

            is ButtonVariant.Regular.Secondary,
            is ButtonVariant.Circled.Secondary,
            is ButtonVariant.Circled.BorderlessSecondary,
            -> {
                // BorderlessSecondary shares the Secondary defaults, matching the cast used when
                // colors are supplied.
                SecondaryButtonDefaults.colors().backgroundColor
            }

            is ButtonVariant.Regular.Borderless,
            is ButtonVariant.Circled.Borderless,
            -> {
                BorderlessButtonDefaults.colors().backgroundColor
            }

            is ButtonVariant.Regular.Destructive,
            is ButtonVariant.Circled.Destructive,
            -> {
                DestructiveButtonDefaults.colors().backgroundColor
            }

            is ButtonVariant.Regular.Bordered,
            is ButtonVariant.Circled.Bordered,
            -> {
                BorderedButtonDefaults.colors().backgroundColor
            }
        }

    // Resolved by the same variant-to-class rule as backgroundColor. This one color tints the
    // label, icons that read LocalContentColor, and the loading ring.
    val foregroundColor =
        colors?.let {
            when (variant) {
                is ButtonVariant.Regular.Primary -> {
                    (colors as PrimaryButtonColors).foregroundColor
                }
                is ButtonVariant.Circled.Primary -> {
                    (colors as PrimaryButtonColors).foregroundColor
                }

                is ButtonVariant.Regular.Secondary -> {
                    (colors as SecondaryButtonColors).foregroundColor
                }
                is ButtonVariant.Circled.Secondary,
                is ButtonVariant.Circled.BorderlessSecondary,
                -> {
                    (colors as SecondaryButtonColors).foregroundColor
                }

                is ButtonVariant.Regular.Borderless -> {
                    (colors as BorderlessButtonColors).foregroundColor
                }
                is ButtonVariant.Circled.Borderless -> {
                    (colors as BorderlessButtonColors).foregroundColor
                }

                is ButtonVariant.Regular.Destructive -> {
                    (colors as DestructiveButtonColors).foregroundColor
                }
                is ButtonVariant.Circled.Destructive -> {
                    (colors as DestructiveButtonColors).foregroundColor
                }

                is ButtonVariant.Regular.Bordered -> {
                    (colors as BorderedButtonColors).foregroundColor
                }
                is ButtonVariant.Circled.Bordered -> {
                    (colors as BorderedButtonColors).foregroundColor
                }
            }
        } ?: when (variant) {
            is ButtonVariant.Regular.Primary,
            is ButtonVariant.Circled.Primary,
            -> {
                PrimaryButtonDefaults.colors().foregroundColor
            }

            is ButtonVariant.Regular.Secondary,
            is ButtonVariant.Circled.Secondary,
            is ButtonVariant.Circled.BorderlessSecondary,
            -> {
                SecondaryButtonDefaults.colors().foregroundColor
            }

            is ButtonVariant.Regular.Borderless,
            is ButtonVariant.Circled.Borderless,
            -> {
                BorderlessButtonDefaults.colors().foregroundColor
            }

            is ButtonVariant.Regular.Destructive,
            is ButtonVariant.Circled.Destructive,
            -> {
                DestructiveButtonDefaults.colors().foregroundColor
            }

            is ButtonVariant.Regular.Bordered,
            is ButtonVariant.Circled.Bordered,
            -> {
                BorderedButtonDefaults.colors().foregroundColor
            }
        }

    // A type check against the Circled parent, so every Circled subtype counts as circled.
    val isCircled = variant is ButtonVariant.Circled

    // Applied to both the start and end of the content Row; circled buttons get the small spacing
    // so the icon fits inside the square.
    val horizontalPadding =
        if (isCircled) {
            dimensionResource(id = R.dimen.spacing_8)
        } else {
            dimensionResource(id = R.dimen.spacing_24)
        }

    // This one shape drives the border, fill, selected overlay and clip, so they all share one
    // outline; regular buttons take the theme's large shape.
    val circleShape =
        if (isCircled) {
            CircleShape
        } else {
            LocalShapes.current.large
        }

    // Circled buttons are square, regular ones only fix their height; disabled buttons are faded
    val circledModifier = Modifier.size(dimensionResource(R.dimen.button_height))
    val regularModifier = Modifier.height(dimensionResource(R.dimen.button_height))
    // The alpha sits ahead of border, background and content in the chain, so a disabled button
    // fades as a whole, 0.35 of full opacity.
    val elementModifier =
        (if (isCircled) circledModifier else regularModifier)
            .then(
                if (enabled) {
                    Modifier
                } else {
                    Modifier.alpha(0.35f)
                },
            )

    // Comparing with true lets a null fillWidth fall through to wrapContentWidth. Because the size
    // modifier comes earlier in the chain, a circled button keeps its square size even when
    // fillWidth is true.
    val fillWidthModifier =
        Modifier
            .then(
                if (fillWidth == true) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier.wrapContentWidth()
                },
            )

    // Resolved for every variant but only drawn for the Bordered ones below.
    val resolvedBorderColor = borderColor ?: BorderedButtonDefaults.borderColor()
    // A 1dp outline following the button's shape, added only for Regular.Bordered and
    // Circled.Bordered; every other variant gets an empty Modifier.
    val borderModifier =
        if (variant == ButtonVariant.Regular.Bordered || variant == ButtonVariant.Circled.Bordered) {
            Modifier.border(
                width = 1.dp,
                color = resolvedBorderColor,
                shape = circleShape,
            )
        } else {
            Modifier
        }

    // Maps the horizontal alignment to a vertically centered Box alignment; any value other than
    // Start or End, including the default CenterHorizontally, centers the content.
    val contentAlignment =
        when (horizontal) {
            Alignment.Start -> Alignment.CenterStart
            Alignment.End -> Alignment.CenterEnd
            else -> Alignment.Center
        }

    // Keeps the Row's children on the same side as the Box alignment, using the same
    // Start/End/otherwise rule.
    val arrangement =
        when (horizontal) {
            Alignment.Start -> Arrangement.Start
            Alignment.End -> Arrangement.End
            else -> Arrangement.Center
        }

    // The caller's modifier comes first, so its constraints and offsets wrap everything else. The
    // clip comes after the fills and before clickable, so the indication and the content are cut
    // to the button's shape.
    Box(
        modifier =
            modifier
                .scaleOnPressed(interactionSource = interactionSource)
                .then(elementModifier)
                .then(fillWidthModifier)
                .then(borderModifier)
                .background(backgroundColor, shape = circleShape)
                // A selected button keeps the pressed overlay without being touched.
                .then(if (selected) Modifier.background(LocalColorScheme.current.pressed, circleShape) else Modifier)
                .clip(circleShape)
                .semantics { role = Role.Button }
                .hoverable(interactionSource)
                .then(
                    Modifier.clickable(
                        // A loading button shows its progress and takes no clicks.
                        enabled = enabled && !loading,
                        interactionSource = interactionSource,
                        indication = LocalIndication.current,
                        role = Role.Button,
                        onClick = onClick,
                    ),
                ),
        contentAlignment = contentAlignment,
    ) {
        // Padding is horizontal only; the fixed button height and vertical centering place the
        // content vertically.
        Row(
            modifier =
                Modifier.padding(
                    start = horizontalPadding,
                    end = horizontalPadding,
                ),
            horizontalArrangement = arrangement,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon content that reads LocalContentColor is tinted with foregroundColor. While loading,
            // a progress ring in the foreground color takes the icon's place.
            val iconContent: (@Composable () -> Unit)? =
                if (loading) { { ButtonLoadingIndicator(foregroundColor) } } else icon
            // Runs when an icon is given or when loading, since loading always yields a slot here.
            iconContent?.let { iconSlot ->
                Box(contentAlignment = Alignment.Center, modifier = Modifier) {
                    // Icons that read LocalContentColor pick up foregroundColor from this provider
                    // instead of the surrounding theme.
                    CompositionLocalProvider(LocalContentColor provides foregroundColor) {
                        iconSlot()
                    }
                }
                // An 8-spacing gap appears only when both an icon slot and a label exist; an icon
                // alone or a label alone gets no gap.
                label?.let { Spacer(modifier = Modifier.width(dimensionResource(R.dimen.spacing_8))) }
            }
            // A null label draws no text, leaving an icon-only button.
            label?.let { labelString ->
                val labelTextStyle = style ?: LocalTypography.current.body1
                // The copy replaces the style's color with foregroundColor, so any color inside a
                // passed style is ignored.
                Text(
                    text = labelString,
                    style =
                        labelTextStyle.copy(
                            color = foregroundColor,
                        ),
                )
            }
        }
    }
}

/**
 * Indeterminate ring sized to button_icon_size so it fills the icon's slot, with a 2dp stroke in
 * the given color.
 */
@Composable
private fun ButtonLoadingIndicator(color: Color) {
    CircularProgressIndicator(
        modifier = Modifier.size(dimensionResource(R.dimen.button_icon_size)),
        color = color,
        strokeWidth = 2.dp,
    )
}
