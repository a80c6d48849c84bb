package com.meta.spatial.uiset.button.foundation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme

/** Contains default values used by UISet button shelf composables. */
public object ButtonShelfDefaults {
    /** Creates a [ButtonShelfColors] with default UISet theme colors. */
    @Composable public fun colors(): ButtonShelfColors = getDefaultButtonShelfColors(
        scheme = SpatialTheme.colorScheme
    )

    /**
     * Create a [ButtonShelfColors] with default UISet theme colors, possibly overriding some
     * colors.
     *
     * @param selectedBackgroundColor the background color of the button when this button is
     * selected and enabled.
     * @param selectedForegroundColor the content color of this button when this button is selected
     * and enabled.
     * @param unselectedBackgroundColor the background color of the button when this button is
     * unselected and enabled.
     * @param unselectedForegroundColor the content color of this button when this button is
     * unselected and enabled.
     */
    @Composable public fun colors(
        selectedBackgroundColor: Color = Color.Unspecified,
        selectedForegroundColor: Color = Color.Unspecified,
        unselectedBackgroundColor: Color = Color.Unspecified,
        unselectedForegroundColor: Color = Color.Unspecified,
    ): ButtonShelfColors = getDefaultButtonShelfColors(
        scheme = SpatialTheme.colorScheme,
    ).copy(
        selectedBackgroundColor = selectedBackgroundColor,
        selectedForegroundColor = selectedForegroundColor,
        unselectedBackgroundColor = unselectedBackgroundColor,
        unselectedForegroundColor = unselectedForegroundColor,
    )

    /**
     * Not composable, so colors come only from the given scheme; both colors() overloads pass
     * SpatialTheme.colorScheme. Selected items take primaryButton behind primaryOpaqueButton
     * content. Unselected items take secondaryButton behind primaryAlphaBackground content.
     * Selection therefore swaps both layers, and ButtonShelfColors animates each change over 100
     * ms.
     */
    private fun getDefaultButtonShelfColors(scheme: SpatialColorScheme): ButtonShelfColors =
        ButtonShelfColors(
            selectedBackgroundColor = scheme.primaryButton,
            selectedForegroundColor = scheme.primaryOpaqueButton,
            unselectedBackgroundColor = scheme.secondaryButton,
            unselectedForegroundColor = scheme.primaryAlphaBackground,
        )
}
