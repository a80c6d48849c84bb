package media.obscured.android.ui

import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.ActiveSubtitleTrack
import media.obscured.android.data.ServerEndpoint

/**
 * Login is only possible on the login screen with a server chosen and no request in flight.
 */
internal fun AppUiState.canAuthenticate(): Boolean =
    screen == AppScreen.LOGIN && selectedServer != null && !busy

internal fun selectedSubtitle(active: ActivePlayback, choice: String): ActiveSubtitleTrack? = when (choice) {
    "off" -> null
    // Prefer a forced track, then fall back to the default one.
    "auto" -> active.subtitles.firstOrNull { it.metadata.forced } ?: active.subtitles.firstOrNull { it.metadata.default }
    else -> active.subtitles.firstOrNull { it.metadata.id == choice }
}

/**
 * Choosing a server clears the typed credentials, the failure flag and the password visibility.
 */
internal fun AppUiState.withVerifiedServer(endpoint: ServerEndpoint): AppUiState = copy(
    screen = AppScreen.LOGIN,
    discovery = ConnectionPhase.FOUND,
    selectedServer = endpoint,
    loginFailed = false,
    showPassword = false,
    username = "",
    password = "",
)
