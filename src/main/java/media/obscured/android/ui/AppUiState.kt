/*
 * Holds the Android client's whole UI state as one immutable value. It covers which screen shows
 * and where to return, the server connection and login input, library media and folders with
 * thumbnails, the image or playback being viewed with its position and subtitles, and the busy,
 * message and error status.
 */
package media.obscured.android.ui

import android.graphics.Bitmap
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.LogicalFolder
import media.obscured.android.data.PlaybackRecoveryView
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.ServerEndpoint

/**
 * Every field has a default, so AppUiState() is a fresh start: the CONNECTION screen and return
 * screen, an IDLE phase, empty lists and maps, no selected server or playback, zero position and
 * duration, and subtitleChoice "auto". As a data class it supports copy(...), which derives a new
 * state with changed fields and keeps the rest.
 */
internal data class AppUiState(
    val screen: AppScreen = AppScreen.CONNECTION,
    val returnScreen: AppScreen = AppScreen.CONNECTION,
    val connectionPhase: ConnectionPhase = ConnectionPhase.IDLE,
    val servers: List<ServerEndpoint> = emptyList(),
    val selectedServer: ServerEndpoint? = null,
    val username: String = "",
    val password: String = "",
    val showPassword: Boolean = false,
    val loginFailed: Boolean = false,
    val media: List<RemoteMedia> = emptyList(),
    val folders: List<LogicalFolder> = emptyList(),
    val folderView: Boolean = false,
    val activeFolderId: String = "",
    val thumbnails: Map<String, Bitmap> = emptyMap(),
    val activePlayback: ActivePlayback? = null,
    val activeImageMedia: RemoteMedia? = null,
    val activeImage: Bitmap? = null,
    val playbackPositionMs: Long = 0,
    val playbackDurationMs: Long = 0,
    val playing: Boolean = false,
    val subtitleText: String = "",
    val playbackRecovery: PlaybackRecoveryView = PlaybackRecoveryView(),
    val subtitleChoice: String = "auto",
    val fullScreen: Boolean = false,
    val busy: Boolean = false,
    val trustRecoveryAvailable: Boolean = false,
    val message: String = "",
    val error: String = "",
)
