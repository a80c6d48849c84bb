/*
 * Pairs the current theme preference with the callback that changes it.
 */
package media.obscured.android.ui

data class PrismThemeState(
    val preference: PrismThemePreference,
    val setPreference: (PrismThemePreference) -> Unit,
)
