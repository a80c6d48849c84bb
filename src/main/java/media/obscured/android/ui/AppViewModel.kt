/*
 * Holds the phone app's whole screen state in one StateFlow and moves it between the connection,
 * sign-in, library, image, player and diagnostics screens as UI calls and coroutine results
 * arrive. Each kind of background work keeps its Job in its own field. Starting that work again
 * cancels the earlier job, or for discovery is skipped while one runs. Playback runs from play to
 * a server playback session and its history, then startPlayer and startHeartbeat. PlayerEvents
 * feeds ExoPlayer events back, and stopPlaybackInternal tears it all down. Player failures are
 * classified and either start a recovery run or leave a final failure on the player screen.
 */
package media.obscured.android.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.Surface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.ActiveSubtitleTrack
import media.obscured.android.data.ApiException
import media.obscured.android.data.AuthenticationExpiredException
import media.obscured.android.data.DiagnosticsStore
import media.obscured.android.data.DiscoveryOutcome
import media.obscured.android.data.ObscuredRepository
import media.obscured.android.data.PlaybackCheckpoint
import media.obscured.android.data.PlaybackFailureCategory
import media.obscured.android.data.PlaybackRecoveryGate
import media.obscured.android.data.PlaybackRecoveryPhase
import media.obscured.android.data.PlaybackRecoveryView
import media.obscured.android.data.PlaybackUpdate
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.ServerEndpoint
import media.obscured.android.data.ServerIdentityChangedException
import media.obscured.android.data.classifyPlaybackFailure
import media.obscured.android.data.playbackFailureCanReconnect
import media.obscured.android.data.playbackFailureMessage
import media.obscured.android.data.playbackFailureSignal
import media.obscured.android.data.mediaItem
import media.obscured.android.data.selectSubtitleTrack

/**
 * Sign-in is offered only on the login screen, with a server chosen and no request in flight.
 * signIn checks this first, so a second tap while a sign-in runs does nothing.
 */
internal fun AppUiState.canAuthenticate(): Boolean =
    screen == AppScreen.LOGIN && selectedServer != null && !busy

/**
 * An id that matches none of the session's tracks gives null, the same as "off", so a stale choice
 * leaves subtitles off. "auto" also gives null when no track is forced or default.
 */
internal fun selectedSubtitle(active: ActivePlayback, choice: String): ActiveSubtitleTrack? = when (choice) {
    "off" -> null
    // Prefer a forced track, then fall back to the default one.
    "auto" -> active.subtitles.firstOrNull { it.metadata.forced } ?: active.subtitles.firstOrNull { it.metadata.default }
    else -> active.subtitles.firstOrNull { it.metadata.id == choice }
}

/**
 * Clears the names and password typed for any earlier server and the failed-login mark, so sign-in
 * starts empty for this endpoint. busy, message and error are left to the caller, and chooseServer
 * clears them.
 */
internal fun AppUiState.withVerifiedServer(endpoint: ServerEndpoint): AppUiState = copy(
    screen = AppScreen.LOGIN,
    connectionPhase = ConnectionPhase.FOUND,
    selectedServer = endpoint,
    loginFailed = false,
    showPassword = false,
    username = "",
    password = "",
)

/**
 * The media the library shows: the open folder's own media in the folder view (the root folder's
 * when none is open), else the whole catalogue.
 */
internal fun AppUiState.visibleMedia(): List<RemoteMedia> {
    if (!folderView) return media
    // An activeFolderId that names no folder falls back to the root folder. If no folder is marked
    // root either, the whole catalogue shows.
    val folder = folders.firstOrNull { it.id == activeFolderId } ?: folders.firstOrNull { it.root } ?: return media
    // The ids go into a set so each catalogue item needs one lookup. The result keeps catalogue
    // order, and ids with no matching item in media, such as media dropped as unavailable, do not
    // show.
    val ids = folder.mediaIds.toSet()
    return media.filter { it.id in ids }
}

/**
 * A non-empty list wins over any outcome. Otherwise the outcome picks the hint, and every outcome
 * not named below, FOUND included, gets the generic no-answer text.
 */
private fun discoveryMessage(outcome: DiscoveryOutcome, found: Boolean): String {
    if (found) return "Choose a server to continue."
    return when (outcome) {
        DiscoveryOutcome.NETWORK_INTERFACE_UNAVAILABLE ->
            "No private Wi-Fi or Ethernet network is available. Connect to the server's network, then search again or enter its address."
        DiscoveryOutcome.ADVERTISEMENT_UNREACHABLE ->
            "A server answered but could not be reached. Check the network and VPN, then search again."
        DiscoveryOutcome.TLS_OR_TRUST_FAILURE ->
            "A server was found but its secure identity could not be verified."
        else ->
            "No server answered on this network. Check that the phone and the server share the same network, then search again or enter its address."
    }
}

/**
 * The phone app's state and work: discovery and the chosen server, sign-in, the library and its
 * thumbnails, the image viewer, and video playback through ExoPlayer with heartbeats, history
 * checkpoints and recovery. Every change of the screen goes through [state].
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Also handed to the repository, so its events and this view model's land in one log, which
     * diagnosticsExport writes out.
     */
    internal val diagnosticsStore = DiagnosticsStore()
    internal val repository = ObscuredRepository(application, diagnosticsStore)
    /**
     * Internal so the extension functions in the sibling files can update it; the UI reads only
     * the read-only state view.
     */
    internal val mutableState = MutableStateFlow(AppUiState())
    internal val state: StateFlow<AppUiState> = mutableState.asStateFlow()
    /**
     * Invalidated on every stop, on every cancel and on each new recovery. The value invalidate
     * returns goes to runPlaybackRecovery as the recovery generation.
     */
    internal val playbackRecoveryGate = PlaybackRecoveryGate()
    internal val playbackRetryPolicy = PlaybackRetryPolicy()

    /**
     * The only live player. PlayerEvents and the position ticker compare against it by identity,
     * so a player that was replaced or released no longer changes the state.
     */
    private var player: ExoPlayer? = null
    /**
     * Kept apart from the player so startPlayer can attach the same surface to each new player.
     */
    private var videoSurface: Surface? = null
    /**
     * The last checkpoint the server returned. Each checkpoint replaces it, so the next one
     * carries the new revision. While it is null, checkpointPlayback does nothing.
     */
    private var historySession: PlaybackCheckpoint? = null
    /**
     * Runs checkpoints one at a time, so a pause checkpoint and a seek checkpoint launched close
     * together cannot both send the same revision.
     */
    private val checkpointMutex = Mutex()
    /**
     * Outlives stopPlaybackInternal, which clears activePlayback, so retryPlayback and
     * restartFromBeginning can still find the media.
     */
    private var lastPlayedMedia: RemoteMedia? = null
    private var started = false
    /**
     * Ids asked for in this library session, whether in flight or failed. It keeps
     * requestThumbnail from fetching one id twice, and openLibrary empties it.
     */
    private val thumbnailRequests = HashSet<String>()

    /**
     * One job per kind of work. Each start cancels the previous job of its kind, except discovery,
     * which is skipped while one runs.
     */
    private var discoveryJob: Job? = null
    private var imageJob: Job? = null
    private var playbackJob: Job? = null
    private var heartbeatJob: Job? = null
    private var positionJob: Job? = null
    private var recoveryJob: Job? = null

    // ---- the activity ----

    /** The first time the UI is up, discovery starts; a recreated activity finds it running. */
    fun onAppReady(ready: Boolean) {
        // The view model outlives a recreated activity, so started limits discovery to the first
        // ready call. Calls with ready false are ignored.
        if (!ready || started) return
        started = true
        diagnosticsStore.record("App", "Ready")
        refreshServers()
    }

    /** Leaving the app pauses the video (a pause checkpoint follows) and drops the typed password. */
    fun onAppBackgrounded() {
        player?.pause()
        // showPassword is reset along with the password, so the field comes back hidden.
        mutableState.update { it.copy(password = "", showPassword = false) }
        // Only the screen's name is logged.
        diagnosticsStore.record("App", "Backgrounded", mapOf("screen" to mutableState.value.screen.name))
    }

    fun onNetworkUnavailable() {
        // The player is paused, but its server session and heartbeat go on. The error shows on
        // whatever screen is open.
        player?.pause()
        diagnosticsStore.record("Network", "LocalNetworkLost", mapOf("screen" to mutableState.value.screen.name))
        mutableState.update {
            it.copy(error = "The local network connection was lost. Reconnect to the server's Wi-Fi or Ethernet, then try again.")
        }
    }

    // ---- servers ----

    /** Discovery (broadcast and mDNS) racing the remembered server; a recovered remembered server is chosen at once. */
    fun refreshServers() {
        // While a search runs, a second call is ignored, so repeated taps do not start parallel
        // searches. forgetServer cancels the job first so that its own call gets through.
        if (discoveryJob?.isActive == true) return
        // The connection screen and the busy flag are set before the coroutine starts, even when
        // this is called from another screen.
        mutableState.update {
            it.copy(
                screen = AppScreen.CONNECTION,
                connectionPhase = ConnectionPhase.SEARCHING,
                busy = true,
                trustRecoveryAvailable = false,
                message = "Looking for servers…",
                error = "",
            )
        }
        discoveryJob = viewModelScope.launch {
            try {
                // Each progress report from the repository replaces the status message as the
                // search goes on.
                val found = repository.findServers { progress -> mutableState.update { it.copy(message = progress.message) } }
                // The repository's outcome is asked for only when nothing was found, to pick the
                // explanation.
                val outcome = if (found.isNotEmpty()) DiscoveryOutcome.FOUND else repository.discoveryOutcome()
                mutableState.update {
                    it.copy(
                        servers = found,
                        busy = false,
                        connectionPhase = if (found.isEmpty()) ConnectionPhase.NONE else ConnectionPhase.FOUND,
                        message = discoveryMessage(outcome, found.isNotEmpty()),
                    )
                }
                diagnosticsStore.record("Discovery", "Listed", mapOf("serverCount" to found.size, "outcome" to outcome.name))
                // A remembered server is chosen at once only when it is the sole result. When
                // other servers are found too, the user picks.
                val remembered = found.singleOrNull()?.takeIf { it.discoveryMethod == "remembered" }
                // The screen check keeps a late result from overriding a server the user has
                // already chosen, since choosing one moved the screen to sign-in.
                if (remembered != null && mutableState.value.screen == AppScreen.CONNECTION) chooseServer(remembered)
            } catch (error: CancellationException) {
                throw error
            } catch (error: ServerIdentityChangedException) {
                showTrustStep(error)
            } catch (error: Exception) {
                diagnosticsStore.record("Discovery", "Failed", mapOf("errorCategory" to error.javaClass.simpleName))
                mutableState.update {
                    it.copy(
                        busy = false,
                        connectionPhase = ConnectionPhase.FAILED,
                        message = discoveryMessage(repository.discoveryOutcome(), false),
                    )
                }
            }
        }
    }

    /** Verifies a typed private IPv4 address (optional port) and offers it in the server list. */
    fun verifyManualAddress(input: String) {
        // busy is also set while a search runs, so a manual check cannot overlap it.
        if (mutableState.value.busy) return
        mutableState.update { it.copy(connectionPhase = ConnectionPhase.CONNECTING, busy = true, message = "Verifying the address…", error = "") }
        viewModelScope.launch {
            try {
                val endpoint = repository.verifyManual(input)
                // Any entry with the same serverId is dropped before the new one is added at the
                // end. Verifying a listed server again therefore moves it to the end without
                // duplicating it.
                mutableState.update {
                    it.copy(
                        servers = it.servers.filterNot { server -> server.serverId == endpoint.serverId } + endpoint,
                        busy = false,
                        connectionPhase = ConnectionPhase.FOUND,
                        message = discoveryMessage(DiscoveryOutcome.FOUND, true),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: ServerIdentityChangedException) {
                showTrustStep(error)
            } catch (error: IllegalArgumentException) {
                mutableState.update {
                    it.copy(busy = false, connectionPhase = ConnectionPhase.FAILED, message = "", error = error.message ?: "That server address is not valid.")
                }
            } catch (error: Exception) {
                diagnosticsStore.record("Connection", "ManualFailed", mapOf("errorCategory" to error.javaClass.simpleName))
                mutableState.update {
                    it.copy(
                        busy = false,
                        connectionPhase = ConnectionPhase.FAILED,
                        message = "",
                        error = "No Obscured Media server could be verified at that address.",
                    )
                }
            }
        }
    }

    /** Remembers the chosen server for the next launch and goes to sign-in. */
    fun chooseServer(endpoint: ServerEndpoint) {
        // selectServer can refuse with ServerIdentityChangedException. The trust step then shows,
        // and the state never reaches sign-in.
        try {
            repository.selectServer(endpoint)
        } catch (error: ServerIdentityChangedException) {
            showTrustStep(error)
            return
        }
        mutableState.update { it.withVerifiedServer(endpoint).copy(busy = false, message = "", error = "") }
    }

    /** The trust step: forgets the remembered server, its saved identity and credential, then searches again. */
    fun forgetServer() {
        // Cancelling first makes isActive false, so the refreshServers call below is not skipped
        // by its guard.
        discoveryJob?.cancel()
        repository.forgetRememberedServer()
        // The list and the selection are emptied before the new search fills them.
        mutableState.update { it.copy(selectedServer = null, servers = emptyList(), trustRecoveryAvailable = false) }
        refreshServers()
    }

    /** Leaves sign-in for the server list. */
    fun changeServer() {
        repository.disconnectImmediately()
        mutableState.update {
            // The password is cleared so it is not carried to the next server.
            it.copy(screen = AppScreen.CONNECTION, selectedServer = null, password = "", loginFailed = false, busy = false, error = "")
        }
    }

    /**
     * trustRecoveryAvailable marks this step until refreshServers or forgetServer clears it. The
     * exception's message, or nothing, becomes the shown error.
     */
    private fun showTrustStep(error: ServerIdentityChangedException) {
        diagnosticsStore.record("Connection", "IdentityChanged")
        mutableState.update {
            it.copy(
                screen = AppScreen.CONNECTION,
                connectionPhase = ConnectionPhase.FAILED,
                busy = false,
                trustRecoveryAvailable = true,
                message = "",
                error = error.message.orEmpty(),
            )
        }
    }

    // ---- sign-in ----

    fun setPassword(value: String) {
        // Typing clears the failed-login mark, but emptying the field keeps it. After a 401,
        // typing "a" clears loginFailed, while deleting back to an empty field leaves it as it
        // was.
        mutableState.update { it.copy(password = value, loginFailed = if (value.isEmpty()) it.loginFailed else false) }
    }

    fun signIn() {
        val current = mutableState.value
        if (!current.canAuthenticate()) return
        // Read before launching, so the coroutine uses what was typed at the tap.
        val password = current.password
        mutableState.update { it.copy(busy = true, loginFailed = false, error = "") }
        viewModelScope.launch {
            try {
                repository.authenticate(password)
                // The password is wiped only on success; after a failure it stays for the user to
                // correct.
                mutableState.update { it.copy(password = "", showPassword = false) }
                // openLibrary runs in this coroutine and leaves busy set until loadLibrary
                // finishes.
                openLibrary()
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiException) {
                // Only a 401 marks the login as failed; other API errors show their message
                // without that mark.
                mutableState.update {
                    it.copy(
                        busy = false,
                        loginFailed = error.status == 401,
                        error = error.message?.takeIf(String::isNotBlank) ?: "Sign-in failed. Try again.",
                    )
                }
            } catch (error: IllegalArgumentException) {
                // An IllegalArgumentException is treated as bad input, and its message, if any, is
                // shown.
                mutableState.update { it.copy(busy = false, error = error.message ?: "Enter the server password.") }
            } catch (error: Exception) {
                diagnosticsStore.record("Authentication", "SignInFailed", mapOf("errorCategory" to error.javaClass.simpleName))
                mutableState.update { it.copy(busy = false, error = "The server could not be reached. Try again.") }
            }
        }
    }

    /** The session ended on the server: back to sign-in with the chosen server. */
    internal fun sessionExpired() {
        // Reached from the library, image and playback paths. The image load stops here, while
        // playback is stopped beforehand by authenticationExpiredDuringPlayback.
        imageJob?.cancel()
        mutableState.update {
            // Without a chosen server there is no sign-in to return to, so the server list shows.
            // An error already set, such as the one stopPlaybackInternal leaves, is kept; the
            // expiry text only fills an empty one.
            it.copy(
                screen = if (it.selectedServer != null) AppScreen.LOGIN else AppScreen.CONNECTION,
                busy = false,
                password = "",
                loginFailed = false,
                activeImage = null,
                activeImageMedia = null,
                error = it.error.ifEmpty { playbackFailureMessage(PlaybackFailureCategory.AUTHENTICATION_EXPIRED) },
            )
        }
    }

    // ---- library ----

    private suspend fun openLibrary() {
        // Everything from an earlier session is reset, folder view included, so the library opens
        // on the whole catalogue.
        mutableState.update {
            it.copy(
                screen = AppScreen.LIBRARY,
                busy = true,
                media = emptyList(),
                folders = emptyList(),
                thumbnails = emptyMap(),
                folderView = false,
                activeFolderId = "",
                message = "",
                error = "",
            )
        }
        // Emptied together with thumbnails, so each thumbnail is asked for again in the new
        // session.
        thumbnailRequests.clear()
        loadLibrary()
    }

    private suspend fun loadLibrary() {
        try {
            // Unavailable media are dropped. Both lists load before one state update, so if the
            // folders fail, the media are not shown either.
            val media = repository.catalogue().filter { it.available }
            val folders = repository.logicalFolders().items
            mutableState.update { it.copy(media = media, folders = folders, busy = false) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: AuthenticationExpiredException) {
            // An expired session leads back to sign-in instead of a load error.
            sessionExpired()
        } catch (error: Exception) {
            diagnosticsStore.record("Library", "LoadFailed", mapOf("errorCategory" to error.javaClass.simpleName))
            mutableState.update { it.copy(busy = false, error = "The library could not be loaded.") }
        }
    }

    fun refreshLibrary() {
        // busy also covers image loads and playback starts, so a refresh cannot begin while one
        // runs.
        if (mutableState.value.busy) return
        mutableState.update { it.copy(busy = true, error = "") }
        viewModelScope.launch { loadLibrary() }
    }

    /** Switches between the whole catalogue and the folder tree; leaving the tree leaves its folder. */
    fun setFolderView(enabled: Boolean) {
        mutableState.update { it.copy(folderView = enabled, activeFolderId = if (enabled) it.activeFolderId else "") }
    }

    fun openFolder(folderId: String) {
        mutableState.update { it.copy(folderView = true, activeFolderId = folderId) }
    }

    fun requestThumbnail(media: RemoteMedia) {
        // Ids without a thumbnail or already decoded are skipped first. add returns false for an
        // id already requested, so one call both checks and marks it.
        if (!media.hasThumbnail || media.id in mutableState.value.thumbnails || !thumbnailRequests.add(media.id)) return
        viewModelScope.launch {
            try {
                val bitmap = decodeBitmap(fetchRequestThumbnail(media))
                mutableState.update { it.copy(thumbnails = it.thumbnails + (media.id to bitmap)) }
            } catch (error: CancellationException) {
                // A cancelled fetch is unmarked so the id can be asked for again later.
                thumbnailRequests.remove(media.id)
                throw error
            } catch (error: Exception) {
                // The id stays requested, so a failed thumbnail is not asked for again.
                diagnosticsStore.record("Thumbnail", "Failed", mapOf("errorCategory" to error.javaClass.simpleName))
            }
        }
    }

    /**
     * Decoding runs on the Default dispatcher, off the main thread. decodeByteArray returns null
     * for bytes it cannot decode, and that becomes an IOException so the callers' generic catch
     * handles it.
     */
    private suspend fun decodeBitmap(bytes: ByteArray): Bitmap = withContext(Dispatchers.Default) {
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("The image could not be decoded.")
    }

    /** Back within the app; false when the activity should handle it (the library's top). */
    fun navigateBack(): Boolean {
        val current = mutableState.value
        when (current.screen) {
            AppScreen.CONNECTION -> return false
            AppScreen.LOGIN -> changeServer()
            AppScreen.LIBRARY -> {
                // At the catalogue or the root level there is nothing to go back to here, so the
                // activity handles it.
                if (!current.folderView || current.activeFolderId.isEmpty()) return false
                // parentIsRoot is true when the parent is the root or cannot be found. With root
                // R, A under R and B under A, back from B opens A, and back from A clears the id,
                // which shows R's media.
                val parent = current.folders.firstOrNull { it.id == current.activeFolderId }?.parentId.orEmpty()
                val parentIsRoot = current.folders.firstOrNull { it.id == parent }?.root != false
                mutableState.update { it.copy(activeFolderId = if (parentIsRoot) "" else parent) }
            }
            AppScreen.IMAGE -> closeImage()
            // Back first leaves full screen; only a second back stops playback.
            AppScreen.PLAYER -> if (current.fullScreen) setFullScreen(false) else stopPlayback()
            AppScreen.DIAGNOSTICS -> closeDiagnostics()
        }
        return true
    }

    // ---- images ----

    fun openImage(media: RemoteMedia) {
        // A newer open cancels the load of the image before it.
        imageJob?.cancel()
        mutableState.update { it.copy(screen = AppScreen.IMAGE, activeImageMedia = media, activeImage = null, busy = true, error = "") }
        imageJob = viewModelScope.launch {
            try {
                val bitmap = decodeBitmap(fetchOpenImage(media))
                // The result is applied only if this image is still the one being viewed, so a
                // late decode cannot replace a newer choice.
                if (mutableState.value.activeImageMedia?.id == media.id) mutableState.update { it.copy(activeImage = bitmap, busy = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: AuthenticationExpiredException) {
                sessionExpired()
            } catch (error: Exception) {
                diagnosticsStore.record("Image", "Failed", mapOf("errorCategory" to error.javaClass.simpleName))
                mutableState.update { it.copy(busy = false, error = "This image could not be opened.") }
            }
        }
    }

    /** The previous (-1) or next (+1) image of the library's view, wrapping at either end. */
    fun showAdjacentImage(step: Int) {
        val current = mutableState.value
        val media = current.activeImageMedia ?: return
        // Neighbours come from the images the library currently shows, in its order.
        val images = current.visibleMedia().filter { it.isImage }
        val index = images.indexOfFirst { it.id == media.id }
        // Nothing happens when the open image is not in that list or is the only one.
        if (index < 0 || images.size < 2) return
        // floorMod wraps both ways. With five images, index 0 and step -1 give 4, and index 4 and
        // step +1 give 0.
        openImage(images[Math.floorMod(index + step, images.size)])
    }

    fun closeImage() {
        imageJob?.cancel()
        mutableState.update { it.copy(screen = AppScreen.LIBRARY, activeImage = null, activeImageMedia = null, busy = false, error = "") }
    }

    // ---- playback ----

    /** Images open in the viewer; other media get a playback session and play from the saved position. */
    fun play(media: RemoteMedia, fromBeginning: Boolean = false) {
        // Images go to the viewer even while busy; openImage cancels its own earlier load.
        if (media.isImage) {
            openImage(media)
            return
        }
        // A second play is ignored while a start, stop or load is in progress.
        if (mutableState.value.busy) return
        // The earlier player, its jobs and its history session are cleared first, so checkpoints
        // stop until the new history begins.
        cancelPlaybackJobs()
        releasePlayer()
        historySession = null
        lastPlayedMedia = media
        // The media's own duration shows until the player reports one.
        mutableState.update {
            it.copy(
                screen = AppScreen.PLAYER,
                busy = true,
                activePlayback = null,
                playbackPositionMs = 0,
                playbackDurationMs = media.durationMs,
                playing = false,
                subtitleText = "",
                playbackRecovery = PlaybackRecoveryView(),
                message = "",
                error = "",
            )
        }
        playbackJob = viewModelScope.launch {
            try {
                val playback = repository.createPlayback(media)
                // activePlayback is set before history begins, so a failure after this point still
                // lets retryPlayback run a recovery on this session.
                mutableState.update { it.copy(activePlayback = playback) }
                val history = repository.beginPlaybackHistory(media.id, fromBeginning)
                historySession = history
                // Completed history or a restart starts at 0; otherwise playback starts at the
                // saved position. A history at 90000 ms that is not completed starts at 90000 ms.
                val startMs = if (fromBeginning || history.completed) 0L else history.positionMs
                startPlayer(playback, startMs, autoplay = true)
                // The heartbeat starts only after the player exists.
                startHeartbeat(playback)
                diagnosticsStore.record("Playback", "Started", mapOf("mediaId" to media.id, "positionMs" to startMs))
            } catch (error: CancellationException) {
                throw error
            } catch (_: AuthenticationExpiredException) {
                authenticationExpiredDuringPlayback()
            } catch (error: Exception) {
                // Other errors are classified and left as a final failure on the player screen.
                finishPlaybackFailure(classifyPlaybackFailure(playbackFailureSignal(error)))
            }
        }
    }

    internal fun startPlayer(playback: ActivePlayback, startPositionMs: Long, autoplay: Boolean) {
        // A player made while reconnecting reports the recovery as resumed once it is ready.
        val resumesRecovery = mutableState.value.playbackRecovery.recovering
        // Any player still held is released first, so only one exists.
        releasePlayer()
        // The repository's data source factory routes every media request of this player through
        // the repository.
        val exo = ExoPlayer.Builder(getApplication<Application>())
            .setMediaSourceFactory(DefaultMediaSourceFactory(repository.mediaDataSourceFactory()))
            .build()
        // player is set before the listener is added, so PlayerEvents treats this player as
        // current from its first event.
        player = exo
        exo.addListener(PlayerEvents(exo, playback, resumesRecovery))
        exo.setMediaItem(playback.mediaItem(), startPositionMs)
        // Must follow the assignment above, since applySubtitleSelection reads the player field.
        applySubtitleSelection()
        // A surface attached before this player existed is given to it.
        videoSurface?.let(exo::setVideoSurface)
        exo.playWhenReady = autoplay
        exo.prepare()
        startPositionTicker(exo)
    }

    private fun releasePlayer() {
        // The ticker is stopped even when no player is held.
        positionJob?.cancel()
        val exo = player ?: return
        // The field is cleared before release, so any later callback from this player finds it no
        // longer current.
        player = null
        exo.release()
        mutableState.update { it.copy(playing = false, subtitleText = "") }
    }

    private fun startPositionTicker(exo: ExoPlayer) {
        positionJob?.cancel()
        positionJob = viewModelScope.launch {
            // The loop ends on cancel or once this player is replaced.
            while (isActive && player === exo) {
                // TIME_UNSET or 0 means the length is not known yet, and the last known duration
                // is kept.
                val durationMs = exo.duration.takeIf { it != C.TIME_UNSET && it > 0L }
                mutableState.update {
                    it.copy(playbackPositionMs = exo.currentPosition, playbackDurationMs = durationMs ?: it.playbackDurationMs)
                }
                // 250 ms between updates, so the shown position lags by at most about a quarter
                // second.
                delay(POSITION_TICK_MS)
            }
        }
    }

    internal fun startHeartbeat(playback: ActivePlayback) {
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                // The first heartbeat goes out one interval, 15 s, after the start, not at once.
                delay(HEARTBEAT_INTERVAL_MS)
                try {
                    // A missing player reports not playing.
                    repository.heartbeat(playback.playbackId, player?.isPlaying == true)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: AuthenticationExpiredException) {
                    authenticationExpiredDuringPlayback()
                    return@launch
                } catch (error: Exception) {
                    // Other failures are logged, and the loop goes on at the next interval, except
                    // for the session-expired case below.
                    val category = classifyPlaybackFailure(playbackFailureSignal(error))
                    diagnosticsStore.record("Playback", "HeartbeatFailed", mapOf("playbackId" to playback.playbackId, "playbackErrorCategory" to category.name))
                    // A session the server no longer knows is recreated at the current position.
                    if (category == PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED && !mutableState.value.playbackRecovery.recovering) {
                        startPlaybackRecovery(category, playback, currentPositionMs())
                        // This heartbeat loop ends here.
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Falls back to the last ticked position when no player is held.
     */
    private fun currentPositionMs(): Long = player?.currentPosition ?: mutableState.value.playbackPositionMs

    /**
     * Records the position in the server's playback history under [reason], one checkpoint at a
     * time, each carrying the revision of the one before; [markComplete] records the end.
     */
    internal suspend fun checkpointPlayback(reason: String, markComplete: Boolean = false) {
        checkpointMutex.withLock {
            // Before history begins or after a stop, nothing is recorded.
            val history = historySession ?: return
            val media = mutableState.value.activePlayback?.media ?: return
            val exo = player
            // Uses the player's duration when known, else the last one in the state.
            val durationMs = exo?.duration?.takeIf { it != C.TIME_UNSET && it > 0L } ?: mutableState.value.playbackDurationMs
            // Marking complete records the full duration as the position, so the end counts even
            // if the player stopped a little short. With no duration known, the current position
            // is recorded.
            val positionMs = if (markComplete && durationMs > 0L) durationMs else currentPositionMs()
            try {
                // Negative values are clamped to 0 before sending. The returned checkpoint
                // replaces the session. On failure the session stays as it was, so the next
                // checkpoint retries with the same revision.
                historySession = repository.checkpointPlayback(
                    media.id,
                    PlaybackUpdate(history.sessionId, history.revision, positionMs.coerceAtLeast(0L), durationMs.coerceAtLeast(0L), markComplete, reason),
                )
                diagnosticsStore.record("Playback", "Checkpoint", mapOf("reason" to reason, "positionMs" to positionMs))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnosticsStore.record("Playback", "CheckpointFailed", mapOf("reason" to reason, "errorCategory" to error.javaClass.simpleName))
            }
        }
    }

    /** Attaches the video view's surface (null detaches it); kept for players made later. */
    fun attachSurface(surface: Surface?) {
        videoSurface = surface
        // null clears the player's surface; the saved value also serves players made later.
        player?.let { if (surface == null) it.clearVideoSurface() else it.setVideoSurface(surface) }
    }

    fun togglePlayPause() {
        val exo = player ?: return
        // No toggling while recovery restricts the controls.
        if (mutableState.value.playbackRecovery.controlsRestricted) return
        // An ended player counts as paused, so the toggle seeks to 0 and plays, replaying from the
        // start.
        if (exo.playWhenReady && exo.playbackState != Player.STATE_ENDED) {
            exo.pause()
        } else {
            if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0L)
            exo.play()
        }
    }

    fun seekBy(deltaMs: Long) {
        val exo = player ?: return
        val playback = mutableState.value.activePlayback ?: return
        // Seeks are ignored on streams that cannot seek and while controls are restricted.
        if (!playback.seekable || mutableState.value.playbackRecovery.controlsRestricted) return
        val durationMs = exo.duration.takeIf { it != C.TIME_UNSET && it > 0L }
        // The target is clamped to 0 and, when known, to the duration. From 5000 ms, a step of
        // -10000 ms gives 0. From 55000 ms of 60000 ms, a step of +10000 ms gives 60000 ms.
        val target = (exo.currentPosition + deltaMs).coerceAtLeast(0L).let { if (durationMs != null) it.coerceAtMost(durationMs) else it }
        exo.seekTo(target)
        // The state is set at once rather than waiting for the next tick.
        mutableState.update { it.copy(playbackPositionMs = target) }
    }

    /** "off", "auto" (a forced track, else the default one) or a track id of the session. */
    fun chooseSubtitle(choice: String) {
        // The choice is kept even without a player; startPlayer and onTracksChanged apply it
        // later.
        mutableState.update { it.copy(subtitleChoice = choice) }
        applySubtitleSelection()
    }

    private fun applySubtitleSelection() {
        val exo = player ?: return
        val active = mutableState.value.activePlayback
        // No active playback means no track.
        val chosen: ActiveSubtitleTrack? = active?.let { selectedSubtitle(it, mutableState.value.subtitleChoice) }
        // Subtitle text from an earlier track is cleared at once when subtitles go off.
        if (chosen == null) mutableState.update { it.copy(subtitleText = "") }
        exo.selectSubtitleTrack(chosen)
    }

    fun setFullScreen(enabled: Boolean) {
        mutableState.update { it.copy(fullScreen = enabled) }
    }

    /** Leaves the player: a close checkpoint, then the server session stopped. */
    fun stopPlayback() {
        // If it was playing, pausing makes PlayerEvents launch a pause checkpoint too, and
        // checkpointMutex runs it and the close checkpoint one at a time.
        player?.pause()
        mutableState.update { it.copy(busy = true) }
        viewModelScope.launch {
            // The close checkpoint must come before stopPlaybackInternal, which clears
            // historySession.
            checkpointPlayback("close")
            stopPlaybackInternal("user_stop", sendServerCompletion = true)
        }
    }

    /**
     * Ends the playback here: the player and its jobs go; [sendServerCompletion] also ends the
     * server's playback session, [reportBridge] returns the screen to the library, and a
     * [message] is shown there.
     */
    internal suspend fun stopPlaybackInternal(
        reason: String,
        sendServerCompletion: Boolean = false,
        reportBridge: Boolean = true,
        message: String = "",
    ) {
        // Read before the state is cleared, for the server stop at the end.
        val playback = mutableState.value.activePlayback
        playbackRecoveryGate.invalidate()
        // The job running this call is spared, because cancelling it would make the
        // repository.stopPlayback call below throw. That happens when the heartbeat or the
        // playback start meets an expired session.
        val running = currentCoroutineContext()[Job]
        listOf(playbackJob, heartbeatJob, recoveryJob).forEach { if (it !== running) it?.cancel() }
        releasePlayer()
        historySession = null
        mutableState.update {
            // With reportBridge false the screen stays where it is, for the restart and expiry
            // paths. message replaces the error only when it is non-empty.
            it.copy(
                screen = if (reportBridge && it.screen == AppScreen.PLAYER) AppScreen.LIBRARY else it.screen,
                activePlayback = null,
                busy = false,
                playbackPositionMs = 0,
                playbackDurationMs = 0,
                playbackRecovery = PlaybackRecoveryView(),
                fullScreen = false,
                error = message.ifEmpty { it.error },
            )
        }
        diagnosticsStore.record("Playback", "Stopped", mapOf("reason" to reason))
        // The server stop comes last, and a failure only logs, so local teardown never depends on
        // it.
        if (sendServerCompletion && playback != null) {
            try {
                repository.stopPlayback(playback.playbackId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnosticsStore.record("Playback", "StopFailed", mapOf("errorCategory" to error.javaClass.simpleName))
            }
        }
    }

    private fun cancelPlaybackJobs() {
        // Unlike stopPlaybackInternal, it leaves the player and the state alone; callers release
        // the player themselves.
        playbackRecoveryGate.invalidate()
        listOf(playbackJob, heartbeatJob, recoveryJob).forEach { it?.cancel() }
    }

    internal suspend fun authenticationExpiredDuringPlayback() {
        // The stop keeps the screen and leaves the expiry message, which sessionExpired keeps when
        // it moves to sign-in.
        repository.expireSessionImmediately()
        stopPlaybackInternal(
            reason = "authentication_expired",
            reportBridge = false,
            message = playbackFailureMessage(PlaybackFailureCategory.AUTHENTICATION_EXPIRED),
        )
        sessionExpired()
    }

    // ---- failure and recovery ----

    private fun onPlaybackFailure(error: PlaybackException) {
        // A player error with no active playback is ignored.
        val active = mutableState.value.activePlayback ?: return
        val category = classifyPlaybackFailure(playbackFailureSignal(error))
        val positionMs = currentPositionMs()
        diagnosticsStore.record(
            "Playback",
            "Failed",
            mapOf("playbackErrorCategory" to category.name, "errorCode" to error.errorCodeName, "positionMs" to positionMs),
        )
        // An expired session ends playback and returns to sign-in. Failures that
        // playbackFailureCanReconnect accepts, and CONVERTED_STREAM_LINEAR_ONLY, start a recovery.
        // Anything else invalidates the gate and is final.
        when {
            category == PlaybackFailureCategory.AUTHENTICATION_EXPIRED -> viewModelScope.launch { authenticationExpiredDuringPlayback() }
            playbackFailureCanReconnect(category) || category == PlaybackFailureCategory.CONVERTED_STREAM_LINEAR_ONLY ->
                startPlaybackRecovery(category, active, positionMs)
            else -> {
                playbackRecoveryGate.invalidate()
                finishPlaybackFailure(category)
            }
        }
    }

    private fun startPlaybackRecovery(category: PlaybackFailureCategory, active: ActivePlayback, positionMs: Long) {
        // The new generation goes to this run, and any earlier run is cancelled.
        val generation = playbackRecoveryGate.invalidate()
        recoveryJob?.cancel()
        // A converted stream (or one that cannot seek) plays only from its beginning.
        val linearOnly = category == PlaybackFailureCategory.CONVERTED_STREAM_LINEAR_ONLY || !active.seekable
        recoveryJob = viewModelScope.launch {
            // A linear-only stream resumes at 0 instead of at the failed position.
            runPlaybackRecovery(
                initialCategory = category,
                firstAttempt = 1,
                active = active,
                resumePosition = if (linearOnly) 0L else positionMs,
                recoveryGeneration = generation,
                linearOnly = linearOnly,
                recoveryMessage = playbackFailureMessage(category),
            )
        }
    }

    internal fun finishPlaybackFailure(category: PlaybackFailureCategory) {
        // If the user has left the player, nothing is shown.
        if (mutableState.value.screen != AppScreen.PLAYER) return
        // The player is paused, not released, so a retry can take its position.
        player?.pause()
        mutableState.update {
            it.copy(
                busy = false,
                playbackRecovery = PlaybackRecoveryView(PlaybackRecoveryPhase.FAILED, category, message = playbackFailureMessage(category)),
            )
        }
        diagnosticsStore.record("Playback", "FailedFinal", mapOf("playbackErrorCategory" to category.name))
    }

    /** Retries a failed playback from its position (when the failure allows it). */
    fun retryPlayback() {
        val current = mutableState.value
        // Both retryAllowed and a category are needed.
        if (!current.playbackRecovery.retryAllowed) return
        val category = current.playbackRecovery.category ?: return
        val active = current.activePlayback
        // Without a session, as when the start failed before createPlayback returned, the media is
        // played afresh from its saved history position.
        if (active == null) {
            lastPlayedMedia?.let { play(it) }
            return
        }
        // A category that cannot reconnect is retried as PLAYBACK_SESSION_EXPIRED.
        startPlaybackRecovery(
            if (playbackFailureCanReconnect(category)) category else PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED,
            active,
            currentPositionMs(),
        )
    }

    /** Plays the failed media again from its beginning. */
    fun restartFromBeginning() {
        val current = mutableState.value
        if (!current.playbackRecovery.restartFromBeginningAllowed) return
        val media = current.activePlayback?.media ?: lastPlayedMedia ?: return
        viewModelScope.launch {
            // The stop runs first in the same coroutine and keeps the player screen. It also
            // clears busy, without which play would return at once.
            stopPlaybackInternal("restart_from_beginning", sendServerCompletion = true, reportBridge = false)
            play(media, fromBeginning = true)
        }
    }

    // ---- diagnostics ----

    fun openDiagnostics() {
        // Opening it again while open would overwrite returnScreen with DIAGNOSTICS and leave no
        // way back.
        if (mutableState.value.screen == AppScreen.DIAGNOSTICS) return
        mutableState.update { it.copy(returnScreen = it.screen, screen = AppScreen.DIAGNOSTICS) }
    }

    fun closeDiagnostics() {
        mutableState.update { it.copy(screen = it.returnScreen) }
    }

    /**
     * The repository's current endpoint wins over the selected server.
     */
    internal fun diagnosticsIdentity(): DiagnosticsIdentity =
        currentDiagnosticsIdentity(repository.currentEndpoint() ?: mutableState.value.selectedServer)

    /** The text to copy: the identity header, then the recorded events. */
    fun diagnosticsExport(): String = diagnosticsIdentity().exportHeader() + "\n" + diagnosticsStore.exportText()

    override fun onCleared() {
        // The jobs are cancelled and the player released; no close checkpoint is written from
        // here.
        cancelPlaybackJobs()
        releasePlayer()
        repository.disconnectImmediately()
        super.onCleared()
    }

    /**
     * Bound to one ExoPlayer. Each callback first checks that this player is still the live one,
     * so late events from a released player are dropped.
     */
    private inner class PlayerEvents(
        private val exo: ExoPlayer,
        private val playback: ActivePlayback,
        private val resumesRecovery: Boolean,
    ) : Player.Listener {
        private val current: Boolean get() = player === exo

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (!current) return
            mutableState.update { it.copy(playing = isPlaying) }
            // Only a requested pause while ready writes a checkpoint. A buffering stall keeps
            // playWhenReady true, and the end has its own state.
            if (!isPlaying && exo.playbackState == Player.STATE_READY && !exo.playWhenReady) {
                viewModelScope.launch { onIsPlayingChangedPause() }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (!current) return
            when (playbackState) {
                Player.STATE_READY -> {
                    // Readiness clears the busy flag that play set.
                    mutableState.update { it.copy(busy = false) }
                    // Only a player built during reconnecting turns the recovery into resumed.
                    // clearRecoveryAfterDelay resets it about 1.2 s later if the same playback is
                    // still active.
                    if (resumesRecovery && mutableState.value.playbackRecovery.phase == PlaybackRecoveryPhase.RECONNECTING) {
                        mutableState.update {
                            it.copy(playbackRecovery = PlaybackRecoveryView(PlaybackRecoveryPhase.RESUMED, message = "Playback resumed."))
                        }
                        diagnosticsStore.record("Playback", "Resumed")
                        // A recovery may have replaced activePlayback, so the current one is
                        // preferred.
                        val active = mutableState.value.activePlayback ?: playback
                        viewModelScope.launch { clearRecoveryAfterDelay(active) }
                    }
                }
                // The end writes the completed checkpoint and stops the session.
                Player.STATE_ENDED -> viewModelScope.launch { onPlaybackCompleted() }
                else -> Unit
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Only user seeks write a checkpoint; other discontinuities are ignored.
            if (!current || reason != Player.DISCONTINUITY_REASON_SEEK) return
            viewModelScope.launch { onPositionDiscontinuity() }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (current) onPlaybackFailure(error)
        }

        override fun onTracksChanged(tracks: Tracks) {
            if (current) applySubtitleSelection()
        }

        override fun onRenderedFirstFrame() {
            if (current) diagnosticsStore.recordRenderedFrame(exo.currentPosition)
        }

        override fun onCues(cueGroup: CueGroup) {
            // Cue texts are joined one per line, and cues without text are skipped.
            if (current) mutableState.update { state -> state.copy(subtitleText = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n")) }
        }
    }

    private companion object {
        const val HEARTBEAT_INTERVAL_MS = 15_000L
        const val POSITION_TICK_MS = 250L
    }
}
