/*
 * Supplies the app's Compose theme: a dark and a light Material 3 color scheme, one shared
 * typography, and a theme choice that survives restarts. rememberPrismThemeState reads the saved
 * choice from private shared preferences and returns a PrismThemeState whose setter updates both
 * Compose state and storage. PrismTheme turns that choice into dark or light, publishes the state
 * through LocalPrismThemeState and wraps its content in MaterialTheme. PrismThemeSelector reads
 * that local, so it has to be composed inside PrismTheme. PrismMark draws a fixed 32dp decorative
 * image.
 */
package media.obscured.android.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import media.obscured.android.R

/**
 * Name of the shared preferences file; renaming it makes earlier saved choices unreachable, so
 * users fall back to whatever fromStored gives for a missing value.
 */
private const val appearancePreferences = "obscured_media_prism_appearance_v1"

/**
 * Key that holds storedValue on write and is handed to fromStored on read, so both sides must use
 * the same constant.
 */
private const val themePreferenceKey = "theme"

/**
 * PrismTheme uses this scheme when the resolved darkTheme is true; secondary repeats primary, so
 * secondary-tinted components match primary ones.
 */
val DarkColors =
    darkColorScheme(
        primary = Color(0xFF6E7BFF),
        onPrimary = Color.White,
        secondary = Color(0xFF6E7BFF),
        onSecondary = Color.White,
        background = Color(0xFF0A0B10),
        onBackground = Color(0xFFECEEF8),
        surface = Color(0xFF13151D),
        onSurface = Color(0xFFECEEF8),
        surfaceVariant = Color(0xFF1B1E29),
        onSurfaceVariant = Color(0xFF8A90A8),
        error = Color(0xFFF26D6D),
        onError = Color.White,
        outline = Color(0xFF303441),
    )

val LightColors =
    lightColorScheme(
        primary = Color(0xFF4F46E5),
        onPrimary = Color.White,
        secondary = Color(0xFF4F46E5),
        onSecondary = Color.White,
        background = Color(0xFFF7F8FC),
        onBackground = Color(0xFF10121C),
        surface = Color.White,
        onSurface = Color(0xFF10121C),
        surfaceVariant = Color(0xFFEAECF6),
        onSurfaceVariant = Color(0xFF5A6078),
        error = Color(0xFFD6484F),
        onError = Color.White,
        outline = Color(0xFFE4E7F0),
    )

/**
 * Only these eight slots are set; every other Typography slot keeps its Material 3 default.
 * Material 3 buttons draw their text in labelLarge, so the selector labels come out 11sp bold with
 * wide letter spacing.
 */
private val prismTypography =
    Typography(
        displayLarge =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 34.sp,
                lineHeight = 38.sp,
                letterSpacing = (-1).sp,
            ),
        headlineLarge =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 26.sp,
                lineHeight = 30.sp,
                letterSpacing = (-0.5).sp,
            ),
        headlineMedium =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                lineHeight = 24.sp,
                letterSpacing = (-0.4).sp,
            ),
        titleMedium =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                lineHeight = 21.sp,
            ),
        bodyLarge =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize = 15.sp,
                lineHeight = 23.sp,
            ),
        bodyMedium =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            ),
        labelLarge =
            TextStyle(
                fontFamily = FontFamily.SansSerif,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                lineHeight = 16.sp,
                letterSpacing = 1.3.sp,
            ),
        labelMedium =
            TextStyle(
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Medium,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
            ),
    )

/**
 * The default factory throws, so reading this outside PrismTheme fails at composition time instead
 * of silently using a fallback.
 */
val LocalPrismThemeState = compositionLocalOf<PrismThemeState> { error("PrismThemeState is not available") }

/**
 * Loads the saved theme preference and returns a state that persists new selections.
 */
@Composable
fun rememberPrismThemeState(context: Context): PrismThemeState {
    // Keyed on context, so a different context fetches its own preferences object.
    val preferences =
        remember(context) { context.getSharedPreferences(appearancePreferences, Context.MODE_PRIVATE) }
    // Has no keys, so the stored string is read only on first composition; after that this state,
    // not the file, drives the UI.
    val preference =
        remember {
            mutableStateOf(PrismThemePreference.fromStored(preferences.getString(themePreferenceKey, null)))
        }
    // Keyed on the current value, so a new PrismThemeState is built whenever the selection changes
    // and the instance provided down the tree always carries the current preference.
    return remember(preference.value, preferences) {
        PrismThemeState(preference.value) { selected ->
            preference.value = selected
            // The in-memory state is set first so the UI recomposes at once; apply() writes to
            // disk asynchronously and reports no failure.
            preferences.edit().putString(themePreferenceKey, selected.storedValue).apply()
        }
    }
}

/**
 * Applies the dark or light color scheme chosen by the given state.
 */
@Composable
fun PrismTheme(
    state: PrismThemeState,
    content: @Composable () -> Unit,
) {
    // For SYSTEM the result follows the device's dark-mode setting at each recomposition, while
    // DARK and LIGHT ignore it; this when covers the three entries PrismThemeSelector shows.
    val darkTheme =
        when (state.preference) {
            PrismThemePreference.SYSTEM -> isSystemInDarkTheme()
            PrismThemePreference.DARK -> true
            PrismThemePreference.LIGHT -> false
        }
    // Provided outside MaterialTheme so that both the themed content and any selector inside it
    // can read the state.
    CompositionLocalProvider(LocalPrismThemeState provides state) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = prismTypography,
            content = content,
        )
    }
}

/**
 * Row of buttons, one per theme preference; the selected one is filled.
 */
@Composable
fun PrismThemeSelector(modifier: Modifier = Modifier) {
    val state = LocalPrismThemeState.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each button has weight 1f, so the three entries share the width equally after two 8dp
        // gaps; on a 360dp row each is (360 − 16) / 3 ≈ 114.7dp.
        PrismThemePreference.entries.forEach { preference ->
            if (state.preference == preference) {
                // Tapping the already selected button still calls setPreference, which saves the
                // same value again.
                Button(modifier = Modifier.weight(1f), onClick = { state.setPreference(preference) }) {
                    Text(preference.label)
                }
            } else {
                OutlinedButton(modifier = Modifier.weight(1f), onClick = { state.setPreference(preference) }) {
                    Text(preference.label)
                }
            }
        }
    }
}

/**
 * The image is decorative: a null contentDescription keeps accessibility services from announcing
 * it.
 */
@Composable
fun PrismMark(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.prism_mark_gradient_64),
        contentDescription = null,
        modifier = modifier.size(32.dp),
    )
}
