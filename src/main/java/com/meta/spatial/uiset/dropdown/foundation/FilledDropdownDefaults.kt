package com.meta.spatial.uiset.dropdown.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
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
     * @param pillBackgroundColor The pill's container color.
     * @param pillForegroundColor The pill's content color.
     * @param selectedItemBackgroundColor The selected menu row's container color.
     * @param selectedItemForegroundColor The selected menu row's content color.
     * @param unselectedItemBackgroundColor The other menu rows' container color.
     * @param unselectedItemForegroundColor The other menu rows' content color.
     */
    @Composable
    fun colors(
        pillBackgroundColor: Color = Color.Unspecified,
        pillForegroundColor: Color = Color.Unspecified,
        selectedItemBackgroundColor: Color = Color.Unspecified,
        selectedItemForegroundColor: Color = Color.Unspecified,
        unselectedItemBackgroundColor: Color = Color.Unspecified,
        unselectedItemForegroundColor: Color = Color.Unspecified,
    ) = getDefaultFilledDropdownColors(colorScheme = SpatialTheme.colorScheme)
        .let { defaults ->
            defaults.copy(
                pillBackgroundColor = pillBackgroundColor.takeOrElse { defaults.pillBackgroundColor },
                pillForegroundColor = pillForegroundColor.takeOrElse { defaults.pillForegroundColor },
                selectedItemBackgroundColor =
                    selectedItemBackgroundColor.takeOrElse { defaults.selectedItemBackgroundColor },
                selectedItemForegroundColor =
                    selectedItemForegroundColor.takeOrElse { defaults.selectedItemForegroundColor },
                unselectedItemBackgroundColor =
                    unselectedItemBackgroundColor.takeOrElse { defaults.unselectedItemBackgroundColor },
                unselectedItemForegroundColor =
                    unselectedItemForegroundColor.takeOrElse { defaults.unselectedItemForegroundColor },
            )
        }

    /**
     * The pill takes the scheme's secondaryButton behind primaryAlphaBackground content. Menu rows
     * are transparent, selected or not, and their content color is the same primaryAlphaBackground
     * for both states.
     */
    private fun getDefaultFilledDropdownColors(colorScheme: SpatialColorScheme): FilledDropdownColors {
        // The caller-specific colors() overload copies this result, so new fields need a default
        // here.
        return FilledDropdownColors(
            pillBackgroundColor = colorScheme.secondaryButton,
            pillForegroundColor = colorScheme.primaryAlphaBackground,
            selectedItemBackgroundColor = Color.Transparent,
            selectedItemForegroundColor = colorScheme.primaryAlphaBackground,
            unselectedItemBackgroundColor = Color.Transparent,
            unselectedItemForegroundColor = colorScheme.primaryAlphaBackground,
        )
    }
}
