package media.obscured.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** The raised panel behind cards, from the current Prism scheme. */
internal val panel: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surfaceVariant

/** The secondary text colour. */
internal val muted: Color
    @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.onSurfaceVariant

/** The mint accent for headings on panels: light on the dark scheme, deep on the light one. */
internal val mint: Color
    @Composable @ReadOnlyComposable get() =
        if (MaterialTheme.colorScheme.background.luminance() < 0.5f) Color(0xFF6EE7B7) else Color(0xFF047857)
