/*
 * Theme choices, each tied to a stored string and a display label.
 */
package media.obscured.android.ui

enum class PrismThemePreference(
    val storedValue: String,
    val label: String,
) {
    SYSTEM("system", "System"),
    LIGHT("light", "Light"),
    DARK("dark", "Dark");

    companion object {
        /**
         * Unknown or null stored values fall back to DARK.
         */
        fun fromStored(value: String?): PrismThemePreference =
            entries.firstOrNull { it.storedValue == value } ?: DARK
    }
}
