package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/**
 * Both overloads build on SpatialTheme.colorScheme, so they must be called from a composable under
 * the theme.
 */
object FilledDropdownDefaults {
    /**
     * Returns default [FilledDropdownColors] for [FilledDropdown].
     */
    @Composable
    fun colors() =
        getDefaultFilledDropdownColors(colorScheme = SpatialTheme.colorScheme)

    /**
     * Returns default [FilledDropdownColors] for [FilledDropdown].
     *
     * @param containerColor The container color.
     * @param contentColor The content color.
     * @param borderColor The border color.
     * @param iconColor The icon color.
     * @param selectedContainerColor The selected container color.
     * @param selectedContentColor The selected content color.
     */
    @Composable
    fun colors(
        containerColor: Color = Color.Unspecified,
        contentColor: Color = Color.Unspecified,
        borderColor: Color = Color.Unspecified,
        iconColor: Color = Color.Unspecified,
        selectedContainerColor: Color = Color.Unspecified,
        selectedContentColor: Color = Color.Unspecified,
    ) = getDefaultFilledDropdownColors(colorScheme = SpatialTheme.colorScheme)
        .copy(
            containerColor = containerColor,
            contentColor = contentColor,
            borderColor = borderColor,
            iconColor = iconColor,
            selectedContainerColor = selectedContainerColor,
            selectedContentColor = selectedContentColor
        )

    /**
     * Border, icon and selected container colors are fixed values, so changing the scheme does not
     * affect them. The other three colors come from the scheme. Content color is the same for the
     * selected and unselected states.
     */
    private fun getDefaultFilledDropdownColors(colorScheme: SpatialColorScheme): FilledDropdownColors {
        // The caller-specific colors() overload copies this result, so new fields need a default
        // here.
        return FilledDropdownColors(
            containerColor = colorScheme.secondaryButton,
            contentColor = colorScheme.primaryAlphaBackground,
            borderColor = Color.White,
            iconColor = Color.Black,
            selectedContainerColor = Color.Transparent,
            selectedContentColor = colorScheme.primaryAlphaBackground
        )
    }
}
