/*
 * Composes the phone app. The Prism theme is restored from its saved preference, and inside it the
 * view model's state is collected to pick exactly one screen per AppScreen value. System Back is
 * routed to navigateBack on every screen except the connection screen and the image viewer.
 * ScreenHeader and StatusLines are shared by the plain screens so that they all show the same
 * title row and messages.
 */
package media.obscured.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import media.obscured.android.MainActivity

/** The phone app: the Prism theme with its saved preference around the screen of [AppViewModel.state]. */
@Composable
fun ObscuredMediaApp(viewModel: AppViewModel, activity: MainActivity) {
    val themeState = rememberPrismThemeState(activity)
    PrismTheme(themeState) {
        val state by viewModel.state.collectAsState()
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // On the connection and image screens this handler is disabled, so Back falls to any
            // other handler or the activity's default. Elsewhere, a false result from navigateBack
            // means there is nowhere left to go, and the activity finishes.
            BackHandler(enabled = state.screen != AppScreen.CONNECTION && state.screen != AppScreen.IMAGE) {
                if (!viewModel.navigateBack()) activity.finish()
            }
            when (state.screen) {
                AppScreen.CONNECTION -> ConnectionScreen(state, viewModel)
                AppScreen.LOGIN -> LoginScreen(state, viewModel)
                AppScreen.LIBRARY -> LibraryScreen(state, viewModel)
                AppScreen.IMAGE -> SecureImageViewer(
                    bitmap = state.activeImage,
                    title = state.activeImageMedia?.name.orEmpty(),
                    busy = state.busy,
                    error = state.error,
                    hasMultipleImages = state.visibleMedia().count { it.isImage } > 1,
                    onBack = remember(viewModel) { ObscuredMediaAppCloseImage(viewModel) },
                    onPrevious = { viewModel.showAdjacentImage(-1) },
                    onNext = { viewModel.showAdjacentImage(1) },
                    onFullscreenChange = remember(activity) { ObscuredMediaAppFullScreenImmersive(activity) },
                )
                AppScreen.PLAYER -> PlayerScreen(state, viewModel, activity)
                AppScreen.DIAGNOSTICS -> DiagnosticsScreen(state, viewModel, activity)
            }
        }
    }
}

/** The title row of the plain screens, with the way to the diagnostics screen. */
@Composable
internal fun ScreenHeader(title: String, onDiagnostics: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PrismMark()
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
        // A null callback hides the button. The diagnostics screen passes null for itself.
        if (onDiagnostics != null) TextButton(onClick = onDiagnostics) { Text("Diagnostics") }
    }
}

/** The state's message and error lines, when set. */
@Composable
internal fun StatusLines(state: AppUiState) {
    // Blank strings hide their lines. The message and the error can both show at once.
    if (state.message.isNotBlank()) Text(state.message, color = muted, style = MaterialTheme.typography.bodyMedium)
    if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}
