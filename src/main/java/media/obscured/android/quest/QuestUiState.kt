/*
 * Holds one immutable snapshot of everything the Quest screens show: the current screen,
 * discovered servers and pairing, catalogue paging and folders, thumbnails and preview frames,
 * video or image playback, presentation and screen size, markers and saved moments, quick resume,
 * and status text. Because it is a data class, it gets value equality and a copy function, so a
 * single field can change by building a new instance while the others are kept. Every field has a
 * default, so a no-argument instance is the starting state: the discovery screen, nothing loaded
 * and nothing playing.
 */
package media.obscured.android.quest

import android.graphics.Bitmap
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.DiscoveryOutcome
import media.obscured.android.data.GridDensity
import media.obscured.android.data.LogicalFolder
import media.obscured.android.data.MediaMarker
import media.obscured.android.data.MediaSkipScene
import media.obscured.android.data.PlaybackMomentState
import media.obscured.android.data.PlaybackRecoveryView
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.RemotePlaylist
import media.obscured.android.data.SavedPlaybackSession
import media.obscured.android.data.ServerEndpoint

/**
 * Nullable fields such as selectedServer, activePlayback, activeImage, previewingMediaId and
 * pendingSkipStartMs use null to mean none. Time fields ending in Ms default to 0, and message and
 * error default to empty. The default volume is 70, and the default aspect ratio, 16f / 9f,
 * evaluates to about 1.778.
 */
internal data class QuestUiState(
    val screen: QuestScreen = QuestScreen.DISCOVERY,
    val servers: List<ServerEndpoint> = emptyList(),
    val selectedServer: ServerEndpoint? = null,
    val pairingCode: String = "",
    val pairingExpiresAtMs: Long = 0L,
    val media: List<RemoteMedia> = emptyList(),
    val playlists: List<RemotePlaylist> = emptyList(),
    val folders: List<LogicalFolder> = emptyList(),
    val folderView: Boolean = false,
    val activeFolderId: String = "",
    val mediaTotal: Int = 0,
    val catalogueOffset: Int = 0,
    val loadingMore: Boolean = false,
    val thumbnails: Map<String, Bitmap> = emptyMap(),
    val previewFrames: Map<String, Bitmap> = emptyMap(),
    val previewingMediaId: String? = null,
    val previewFrameIndex: Int = 0,
    val gridDensity: GridDensity = GridDensity.MEDIUM,
    val activePlayback: ActivePlayback? = null,
    val activeImageMedia: RemoteMedia? = null,
    val activeImage: Bitmap? = null,
    val busy: Boolean = false,
    val inputFocused: Boolean = true,
    val activityPaused: Boolean = false,
    val muted: Boolean = false,
    val volume: Int = 70,
    val captionsEnabled: Boolean = true,
    val subtitleChoice: String = "auto",
    val theatreMode: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val playing: Boolean = false,
    val controlsVisible: Boolean = true,
    val presentation: QuestPresentation = QuestPresentation.TWO_D,
    val presentationAvailable: Boolean = false,
    val videoDisplayAspectRatio: Float = 16f / 9f,
    val screenLongEdgeMeters: Float = 3.2f,
    val markers: List<MediaMarker> = emptyList(),
    val savedSessions: List<SavedPlaybackSession> = emptyList(),
    val skipScenes: List<MediaSkipScene> = emptyList(),
    val pendingSkipStartMs: Long? = null,
    val playbackMoments: PlaybackMomentState = PlaybackMomentState(),
    val playbackRecovery: PlaybackRecoveryView = PlaybackRecoveryView(),
    val savedMomentsExpanded: Boolean = false,
    val settingsVisible: Boolean = false,
    val quickResumeEnabled: Boolean = false,
    val quickResumeLocked: Boolean = false,
    val quickResumeRetryAtMs: Long = 0L,
    val discoveryOutcome: DiscoveryOutcome = DiscoveryOutcome.NO_ADVERTISEMENTS,
    val message: String = "",
    val error: String = "",
)
