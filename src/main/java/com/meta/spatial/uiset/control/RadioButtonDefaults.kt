package com.meta.spatial.uiset.control

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.util.extension.withAlphaMultiplier

/**
 * Theme-based defaults for RadioButtonColors. Both colors overloads read SpatialTheme.colorScheme,
 * so they can only be called during composition.
 */
object RadioButtonDefaults {
    /**
     * Creates a [RadioButtonColors] that represents the default colors used
     * for the various states of a radio button.
     */
    @Composable
    fun colors(): RadioButtonColors {
        return getDefaultRadioButtonColors(SpatialTheme.colorScheme)
    }

    /**
     * Creates a [RadioButtonColors] that represents the default colors used
     * for the various states of a radio button.
     *
     * Use [Color.Unspecified] for any parameter here to infer the default
     * SpatialUISet value. Default values may look like:
     *
     * [selectedColor]             = colorScheme.primaryButton
     * [selectedDotColor]          = colorScheme.primaryOpaqueButton
     * [unselectedColor]           = colorScheme.secondaryButton
     * [disabledSelectedColor]     = colorScheme.primaryButton.withAlphaMultiplier(0.35f)
     * [disabledSelectedDotColor]  = colorScheme.controlButton.withAlphaMultiplier(0.35f)
     * [disabledUnselectedColor]   = colorScheme.secondaryButton.withAlphaMultiplier(0.35f)
     */
    @Composable
    fun colors(selectedColor: Color = Color.Unspecified,
               selectedDotColor: Color = Color.Unspecified,
               unselectedColor: Color = Color.Unspecified,
               disabledSelectedColor: Color = Color.Unspecified,
               disabledSelectedDotColor: Color = Color.Unspecified,
               disabledUnselectedColor: Color = Color.Unspecified): RadioButtonColors {
        // Starts from the theme defaults. copy then replaces only the arguments that are not
        // Color.Unspecified, and every other state keeps its theme color.
        return getDefaultRadioButtonColors(SpatialTheme.colorScheme).copy(
            selectedColor = selectedColor,
            selectedDotColor = selectedDotColor,
            unselectedColor = unselectedColor,
            disabledSelectedColor = disabledSelectedColor,
            disabledSelectedDotColor = disabledSelectedDotColor,
            disabledUnselectedColor = disabledUnselectedColor,
        )
    }

    /**
     * The disabled variants reuse the enabled scheme colors with withAlphaMultiplier(0.35f), so
     * they follow any theme change. The disabled dot is based on controlButton, not
     * primaryOpaqueButton.
     */
    private fun getDefaultRadioButtonColors(colorScheme: SpatialColorScheme): RadioButtonColors {
        return RadioButtonColors(
            selectedColor = colorScheme.primaryButton,
            selectedDotColor = colorScheme.primaryOpaqueButton,
            unselectedColor = colorScheme.secondaryButton,
            disabledSelectedColor = colorScheme.primaryButton.withAlphaMultiplier(0.35f),
            disabledSelectedDotColor = colorScheme.controlButton.withAlphaMultiplier(0.35f),
            disabledUnselectedColor = colorScheme.secondaryButton.withAlphaMultiplier(0.35f),
        )
    }
}
