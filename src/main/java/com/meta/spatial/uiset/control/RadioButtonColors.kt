/*
 * Holds the six colors a radio button uses for its ring and inner dot across enabled and selected
 * states, and turns them into Compose State values. copy builds variants by treating
 * Color.Unspecified as "keep this color". radioColor and dotColor each pick one color from the
 * enabled and selected flags. They animate changes while enabled and switch at once while
 * disabled. equals and hashCode compare the six colors by value, so two separately built instances
 * with the same colors count as equal.
 */
package com.meta.spatial.uiset.control

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

class RadioButtonColors(
    val selectedColor: Color,
    val selectedDotColor: Color,
    val unselectedColor: Color,
    val disabledSelectedColor: Color,
    val disabledSelectedDotColor: Color,
    val disabledUnselectedColor: Color,
) {
    /**
     * Creates a copy of [RadioButtonColors] with the option to override individual colors. Any
     * colors that are not explicitly specified will maintain their values from the original
     * instance. This is useful for customizing specific colors while preserving the rest
     * for different radio button states.
     */
    fun copy(
        selectedColor: Color = Color.Unspecified,
        selectedDotColor: Color = Color.Unspecified,
        unselectedColor: Color = Color.Unspecified,
        disabledSelectedColor: Color = Color.Unspecified,
        disabledSelectedDotColor: Color = Color.Unspecified,
        disabledUnselectedColor: Color = Color.Unspecified,
    ): RadioButtonColors {
        // Color.Unspecified acts as the "not given" marker, so copy can never set a field to
        // Unspecified. For example, copy(selectedColor = Color.Red) changes only the enabled,
        // selected ring color and keeps the other five.
        return RadioButtonColors(
            if (selectedColor != Color.Unspecified) selectedColor else this.selectedColor,
            if (selectedDotColor != Color.Unspecified) selectedDotColor else this.selectedDotColor,
            if (unselectedColor != Color.Unspecified) unselectedColor else this.unselectedColor,
            if (disabledSelectedColor != Color.Unspecified) disabledSelectedColor
            else this.disabledSelectedColor,
            if (disabledSelectedDotColor != Color.Unspecified) disabledSelectedDotColor
            else this.disabledSelectedDotColor,
            if (disabledUnselectedColor != Color.Unspecified) disabledUnselectedColor
            else this.disabledUnselectedColor,
        )
    }

    /** Represents the ring color for this radio button, depending on [enabled] and [selected] */
    @Composable
    internal fun radioColor(enabled: Boolean, selected: Boolean): State<Color> {
        // Each of the four flag combinations maps to one field; for example, enabled = false with
        // selected = true yields disabledSelectedColor.
        val target =
            if (enabled && selected) {
                selectedColor
            } else if (enabled && !selected) {
                unselectedColor
            } else if (!enabled && selected) {
                disabledSelectedColor
            } else {
                disabledUnselectedColor
            }

        // While enabled, a new target fades in over a 100 ms tween. While disabled,
        // rememberUpdatedState hands back the new target immediately with no fade.
        return if (enabled) {
            animateColorAsState(target, tween(durationMillis = 100))
        } else {
            rememberUpdatedState(target)
        }
    }

    /** Represents the dot inside the radio button, depending on [enabled] and [selected] */
    @Composable
    internal fun dotColor(enabled: Boolean, selected: Boolean): State<Color> {
        // For a selected button, the dot takes selectedDotColor or disabledSelectedDotColor
        // depending on the enabled flag.
        val target =
            if (enabled && selected) {
                selectedDotColor
            } else if (!enabled && selected) {
                disabledSelectedDotColor
            } else {
                disabledUnselectedColor
            }

        // Uses the same rule as radioColor: animated when enabled, immediate when disabled.
        return if (enabled) {
            animateColorAsState(target, tween(durationMillis = 100))
        } else {
            rememberUpdatedState(target)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Anything that is not a RadioButtonColors, including null, is unequal.
        if (other == null || other !is RadioButtonColors) return false

        if (selectedColor != other.selectedColor) return false
        if (unselectedColor != other.unselectedColor) return false
        if (disabledSelectedColor != other.disabledSelectedColor) return false
        if (disabledUnselectedColor != other.disabledUnselectedColor) return false
        if (selectedDotColor != other.selectedDotColor) return false
        if (disabledSelectedDotColor != other.disabledSelectedDotColor) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines exactly the six fields that equals checks, each step multiplying by 31, so
        // equal instances always produce the same hash.
        var result = selectedColor.hashCode()
        result = 31 * result + unselectedColor.hashCode()
        result = 31 * result + disabledSelectedColor.hashCode()
        result = 31 * result + disabledUnselectedColor.hashCode()
        result = 31 * result + selectedDotColor.hashCode()
        result = 31 * result + disabledSelectedDotColor.hashCode()
        return result
    }
}
