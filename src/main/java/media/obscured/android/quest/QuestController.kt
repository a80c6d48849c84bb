/*
 * Runs the headset client's screens through one QuestUiState flow: server discovery and manual
 * entry, identity trust, password sign-in or device pairing, catalogue paging, thumbnails and
 * images, and ExoPlayer playback with a server session, heartbeats, history checkpoints and staged
 * recovery. The top-level helpers merge catalogue pages by id, keep the newer playback revision
 * and cap the bitmap caches. Public calls run on the main thread, change state and launch work in
 * one main-thread scope, keeping each job so that a newer call or close can cancel it. Two
 * generation gates tag each player and each recovery run, so callbacks from a replaced player or a
 * superseded recovery drop out. Quick resume locks the signed-in screens behind a salted PIN
 * digest.
 */
package media.obscured.android.quest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Surface
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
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
import media.obscured.android.data.CataloguePage
import media.obscured.android.data.DecodeCapabilities
import media.obscured.android.data.DeviceCredentialRejectedException
import media.obscured.android.data.DiagnosticsStore
import media.obscured.android.data.DiscoveryOutcome
import media.obscured.android.data.GridDensity
import media.obscured.android.data.ObscuredRepository
import media.obscured.android.data.PairingPollResult
import media.obscured.android.data.PlaybackCheckpoint
import media.obscured.android.data.PlaybackFailureCategory
import media.obscured.android.data.PlaybackMode
import media.obscured.android.data.PlaybackMomentState
import media.obscured.android.data.PlaybackRecoveryGate
import media.obscured.android.data.PlaybackRecoveryPhase
import media.obscured.android.data.PlaybackRecoveryView
import media.obscured.android.data.PlaybackUpdate
import media.obscured.android.data.QuickResumePolicy
import media.obscured.android.data.QuickResumeRecord
import media.obscured.android.data.QuickResumeResult
import media.obscured.android.data.RemoteMedia
import media.obscured.android.data.SavePlaybackSessionRequest
import media.obscured.android.data.SavedPlaybackSession
import media.obscured.android.data.ServerEndpoint
import media.obscured.android.data.ServerIdentityChangedException
import media.obscured.android.data.SkipSceneRequest
import media.obscured.android.data.MediaSkipScene
import media.obscured.android.data.classifyPlaybackFailure
import media.obscured.android.data.playbackFailureCanReconnect
import media.obscured.android.data.playbackFailureMessage
import media.obscured.android.data.playbackFailureSignal
import media.obscured.android.data.mediaItem
import media.obscured.android.data.selectSubtitleTrack

/**
 * @return the cached entry only when its playback revision is newer than the incoming one.
 */
fun preferNewestQuestPlaybackState(cached: RemoteMedia?, incoming: RemoteMedia): RemoteMedia {
    // Equal revisions favour the incoming item, so a re-sent page replaces the cached copy: cached
    // revision 4 and incoming 4 gives incoming, while cached 5 and incoming 4 keeps cached.
    return if (cached == null || incoming.playbackRevision >= cached.playbackRevision) {
        incoming
    } else {
        cached
    }
}

/**
 * @return the cached catalogue with each incoming item merged in by id, keeping the newest playback state.
 */
fun mergeQuestMediaPlaybackState(
    cached: List<RemoteMedia>,
    incoming: List<RemoteMedia>,
): List<RemoteMedia> {
    // The insertion-ordered map keeps the cached order; an incoming id already present keeps its
    // place and a new id is appended in incoming order, so cached [a, b] plus incoming [c, a]
    // gives [a, b, c].
    val mergedById = cached.associateByTo(LinkedHashMap()) { it.id }
    for (media in incoming) {
        // A duplicate id within incoming is compared against the entry its earlier copy left, so
        // the highest revision still wins.
        mergedById[media.id] = preferNewestQuestPlaybackState(mergedById[media.id], media)
    }
    return mergedById.values.toList()
}

/**
 * @return the immutable product of a catalogue append.
 */
internal fun appendQuestCataloguePage(
    state: QuestUiState,
    page: CataloguePage,
): QuestUiState {
    // The offset advances by the full page size, counting the items dropped as unavailable, so it
    // tracks the server's position rather than the list length: 60 items with 2 unavailable add 58
    // media and move the offset by 60. mediaTotal takes the page's figure.
    return state.copy(
        media = mergeQuestMediaPlaybackState(
            cached = state.media,
            incoming = page.items.filter { it.available },
        ),
        mediaTotal = page.total,
        catalogueOffset = state.catalogueOffset + page.items.size,
    )
}

/**
 * @param rawIndex a preview frame index, clamped to 0..4.
 */
internal fun questPreviewKey(mediaId: String, rawIndex: Int): String =
    "$mediaId:${rawIndex.coerceIn(0, 4)}"

// Returns a copy with the key moved to the newest position, evicting the oldest entries beyond the maximum.
private fun boundedQuestBitmaps(
    current: Map<String, Bitmap>,
    key: String,
    value: Bitmap,
    maximum: Int = 180,
): Map<String, Bitmap> {
    // Working on a copy leaves the map held by the current state untouched, so the StateFlow
    // receives a new value.
    val bounded = LinkedHashMap(current)
    // Removing before re-inserting moves an existing key to the end, which makes insertion order
    // the age order; a plain put would keep the old position.
    bounded.remove(key)
    bounded.put(key, value)
    // With the default 180, adding a new key to a full map gives 181 entries and evicts only the
    // single oldest one.
    while (bounded.size > maximum) bounded.remove(bounded.keys.first())
    return bounded
}

/**
 * A non-empty result wins over any outcome; otherwise the three recognised failures get their own
 * advice, and every other outcome, SEARCHING included, gets the generic text.
 */
private fun discoveryMessage(outcome: DiscoveryOutcome, found: Boolean): String {
    if (found) return "Choose a server to continue."
    return when (outcome) {
        DiscoveryOutcome.NETWORK_INTERFACE_UNAVAILABLE -> {
            "No private Wi-Fi or Ethernet interface is available. Connect to the host LAN, then retry or use Manual IP."
        }
        DiscoveryOutcome.ADVERTISEMENT_UNREACHABLE -> {
            "A server advertised but could not be reached. Check routing, VPN and Server Mode, then retry."
        }
        DiscoveryOutcome.TLS_OR_TRUST_FAILURE -> {
            "A server was found but its TLS identity could not be verified. Review the saved host identity."
        }
        else -> {
            "No current server advertisement was received. Check that both devices share the same LAN, then retry or use Manual IP."
        }
    }
}

/**
 * The headset's controller: one per panel activity in the plain 2D start, or one per immersive
 * scene, which passes its callbacks for the video panel, passthrough, screen size, controls and
 * the 3D presentation. Every change of the screen goes through [state]; the work runs on the main
 * thread, with the repository moving its own network calls off it.
 */
class QuestController internal constructor(
    context: Context,
    val diagnostics: DiagnosticsStore,
    private val currentVideoDimensions: () -> QuestScreenDimensions?,
    private val onVideoVisibilityChanged: (Boolean) -> Unit,
    private val onTheatreModeChanged: (Boolean) -> Unit,
    private val applyVideoDimensions: (QuestScreenDimensions) -> Unit,
    private val onVideoAspectRatioChanged: (Float) -> Unit,
    private val onControlsVisibilityChanged: (Boolean) -> Unit,
    private val applyPresentation: (QuestPresentation, Float) -> Boolean,
    private val presentationSupported: Boolean,
    private val onControlContentHeightChanged: (Float) -> Unit,
    private val previousCrashExport: () -> String,
    private val onExit: () -> Unit = {},
) {
    /**
     * The standalone 2D panel: no scene, so every scene callback is a no-op and no 3D
     * presentation is offered; [onExit] runs when back leaves the first screen.
     */
    constructor(context: Context, diagnostics: DiagnosticsStore, onExit: () -> Unit) : this(
        context, diagnostics, { null }, {}, {}, {}, {}, {}, { _, _ -> false }, false, {}, { "" }, onExit,
    )

    // Only the application context is kept, so the controller does not hold on to the activity
    // that created it.
    private val appContext = context.applicationContext
    internal val repository = ObscuredRepository(appContext, diagnostics)
    private val presentationStore = QuestPresentationStore(appContext)
    // SupervisorJob keeps one failed child from cancelling the others; Dispatchers.Main keeps
    // every launched body on the main thread, so the plain fields below are read and written
    // without locks.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Every screen change goes through update, so each copy is built from the latest value even
    // when several coroutines change it.
    internal val mutableState = MutableStateFlow(QuestUiState())
    internal val state: StateFlow<QuestUiState> = mutableState.asStateFlow()

    private val mutableSubtitleText = MutableStateFlow("")

    /** The cue text of the chosen subtitle track at the current position, or "" between cues. */
    val subtitleText: StateFlow<String> = mutableSubtitleText.asStateFlow()

    // tryEmit never suspends here: with 16 slots and DROP_OLDEST, a burst of unread scroll
    // requests loses its oldest values rather than the newest.
    private val scrollRequests = MutableSharedFlow<Float>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Joystick scroll requests in pixels, for the list of the current screen. */
    val scrollEvents: SharedFlow<Float> = scrollRequests.asSharedFlow()

    // Sent along with each password sign-in, pairing start and trusted reconnect.
    internal val getCapabilities: () -> DecodeCapabilities = QuestControllerCapabilities(QuestCapabilityProbe)

    private val pinResume = QuestPinResume(QuestControllerPinResume)
    // The PIN attempt record that QuickResumePolicy evaluates; it is replaced with a fresh record
    // whenever quick resume is switched on or off.
    private var quickResumeRecord = QuickResumeRecord(enabled = false)
    // enableQuickResume fills the salt with 16 random bytes; pinDigest is SHA-256 over the salt
    // followed by the PIN, and null means no PIN is set.
    private var pinSalt = ByteArray(0)
    private var pinDigest: ByteArray? = null

    // Hands out a generation for each new player, so listener callbacks and the position ticker of
    // a replaced or stopped player are ignored.
    private val geometryGate = QuestPlaybackGeometryGate()
    // The generation that invalidate returns is the one a recovery run must still hold; play,
    // cancelPlaybackJobs, a new failure and a final failure all call invalidate.
    private val recoveryGate = PlaybackRecoveryGate()
    private val buttonBGate = QuestButtonBToggleGate()
    // Only AUTOMATIC lets the hide timer run; a B press shows the controls only when it yields
    // PINNED, and any player interaction turns HIDDEN back into AUTOMATIC.
    private var bControlMode = QuestBControlMode.AUTOMATIC

    private var player: ExoPlayer? = null
    private var playerEvents: Player.Listener? = null
    private var surface: Surface? = null
    // The server's history session; every successful checkpoint replaces it so the next one sends
    // the newest revision, and null makes checkpoints no-ops.
    private var historySession: PlaybackCheckpoint? = null
    // checkpointMutex serialises history checkpoints; catalogueMutex serialises catalogue page
    // loads, so two loaders never fetch from the same offset at once.
    private val checkpointMutex = Mutex()
    private val catalogueMutex = Mutex()
    // Set just before a recovered player starts, so the first STATE_READY of that player shows the
    // resumed notice once.
    private var awaitingRecoveryResume = false

    /** The media of the player screen, also while its session could not be created. */
    private var lastPlayedMedia: RemoteMedia? = null
    // The decoder's display aspect, or the media's own size before any track arrives; 16:9 when
    // neither is known.
    private var sourceAspectRatio = 16f / 9f
    // What applyPresentation last accepted; applyVideoAspect compares it with the state's
    // presentation to skip needless panel rebuilds, and leaving the player resets the scene only
    // when this is not TWO_D.
    private var appliedPresentation = QuestPresentation.TWO_D
    private var appliedAspectRatio = 0f
    // The presentations the 3D button cycles through for the current video, rebuilt by play from
    // its first choice.
    private var tuneSequence: List<QuestPresentation> = listOf(QuestPresentation.TWO_D)
    /** The candidate of [tuneSequence] tried last, shown or not. */
    private var tuneIndex = 0
    // The last height sent to onControlContentHeightChanged, used to ignore changes of less than
    // half a dp.
    private var controlContentHeightDp = QUEST_CONTROLS_CONTENT_HEIGHT_DP
    // The screen that back returns to from diagnostics.
    private var screenBeforeDiagnostics = QuestScreen.DISCOVERY

    // started makes start run once; closed, set first thing in close, makes the entry points that
    // check it return early.
    private var started = false
    private var closed = false
    // Guards recoverTrustedSession against a second run while one is in progress.
    private var recoveringSession = false
    // Ids whose thumbnail is being fetched or has failed; a failed id stays here until openLibrary
    // clears the set.
    private val thumbnailRequests = HashSet<String>()

    // Each long-running action keeps its job so a newer call can cancel it and close can cancel
    // all of them.
    private var discoveryJob: Job? = null
    private var authJob: Job? = null
    private var pairingJob: Job? = null
    private var folderJob: Job? = null
    private var imageJob: Job? = null
    private var previewJob: Job? = null
    private var playbackJob: Job? = null
    private var heartbeatJob: Job? = null
    private var positionJob: Job? = null
    private var recoveryJob: Job? = null
    private var controlsHideJob: Job? = null
    private var unlockJob: Job? = null

    // ---- start, discovery and servers ----

    /** Starts discovery once; later calls (every resume) are ignored. */
    fun start() {
        if (started || closed) return
        started = true
        diagnostics.record("QuestController", "Started", mapOf("presentationSupported" to presentationSupported))
        refreshServers()
    }

    /**
     * Discovery (mDNS and broadcast) racing the remembered-server probes; every endpoint comes back
     * verified. A recovered remembered server is chosen at once.
     */
    fun refreshServers() {
        // A search already running is not restarted; forgetServer cancels the old one first so its
        // own refresh goes through.
        if (closed || discoveryJob?.isActive == true) return
        mutableState.update {
            it.copy(
                screen = QuestScreen.DISCOVERY,
                busy = true,
                discoveryOutcome = DiscoveryOutcome.SEARCHING,
                message = "Looking for servers…",
                error = "",
            )
        }
        discoveryJob = scope.launch {
            try {
                // Progress messages reach the state while the search runs.
                val found = repository.findServers { progress ->
                    mutableState.update { it.copy(message = progress.message) }
                }
                // discoveryOutcome is asked only when nothing was found, to explain why.
                val outcome = if (found.isNotEmpty()) DiscoveryOutcome.FOUND else repository.discoveryOutcome()
                mutableState.update {
                    it.copy(
                        servers = found,
                        busy = false,
                        discoveryOutcome = outcome,
                        message = discoveryMessage(outcome, found.isNotEmpty()),
                    )
                }
                diagnostics.record("QuestDiscovery", "Completed", mapOf("serverCount" to found.size, "outcome" to outcome.name))
                // Exactly one result that came from the remembered list, with the user still on
                // discovery, is opened directly; two or more results, or a user who has moved on,
                // wait for a choice.
                val remembered = found.singleOrNull()?.takeIf { it.discoveryMethod == "remembered" }
                if (remembered != null && mutableState.value.screen == QuestScreen.DISCOVERY) chooseServer(remembered)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled search is not shown as a failure;
                // every catch chain below follows the same order.
                throw error
            } catch (error: ServerIdentityChangedException) {
                // A changed server identity goes to the trust screen instead of a discovery error.
                showTrust(error)
            } catch (error: Exception) {
                // A failed search still reports the repository's view of why nothing was found.
                val outcome = repository.discoveryOutcome()
                diagnostics.record("QuestDiscovery", "Failed", mapOf("errorCategory" to error.javaClass.simpleName))
                mutableState.update {
                    it.copy(busy = false, discoveryOutcome = outcome, message = discoveryMessage(outcome, false))
                }
            }
        }
    }

    /** Verifies a typed private IPv4 address (optional port) and offers it in the server list. */
    fun addManualServer(input: String) {
        // busy doubles as the lock against a second manual check while one runs.
        if (closed || mutableState.value.busy) return
        mutableState.update { it.copy(busy = true, error = "") }
        scope.launch {
            try {
                val endpoint = repository.verifyManual(input)
                // An endpoint with the same serverId is replaced, and the freshly verified one
                // goes to the end of the list.
                mutableState.update {
                    it.copy(
                        servers = it.servers.filterNot { server -> server.serverId == endpoint.serverId } + endpoint,
                        busy = false,
                        discoveryOutcome = DiscoveryOutcome.FOUND,
                        message = discoveryMessage(DiscoveryOutcome.FOUND, true),
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: ServerIdentityChangedException) {
                showTrust(error)
            } catch (error: IllegalArgumentException) {
                // IllegalArgumentException carries the reason the input was refused and is shown
                // as is; other failures get a generic message after their category is recorded.
                mutableState.update { it.copy(busy = false, error = error.message ?: "That server address is not valid.") }
            } catch (error: Exception) {
                diagnostics.record("QuestDiscovery", "ManualFailed", mapOf("errorCategory" to error.javaClass.simpleName))
                mutableState.update { it.copy(busy = false, error = "No Obscured Media server could be verified at that address.") }
            }
        }
    }

    /**
     * Selects a verified server: a paired device reconnects with its trusted credential, any
     * other goes to the password screen.
     */
    fun chooseServer(endpoint: ServerEndpoint) {
        if (closed) return
        // selectServer can fail at once with a changed identity, before any state has changed.
        try {
            repository.selectServer(endpoint)
        } catch (error: ServerIdentityChangedException) {
            showTrust(error)
            return
        }
        // A PIN lock from an earlier server never carries over to the new one.
        pinResume.clear()
        mutableState.update {
            it.copy(selectedServer = endpoint, quickResumeLocked = false, error = "", message = "")
        }
        // Without a trusted credential there is nothing to reconnect with, so the password screen
        // opens directly.
        if (!repository.hasTrustedCredential()) {
            mutableState.update { it.copy(screen = QuestScreen.PASSWORD, busy = false) }
            return
        }
        mutableState.update { it.copy(busy = true, message = "Reconnecting this headset…") }
        // Kept in authJob so that back from the password screen can cancel the reconnect.
        authJob = scope.launch {
            try {
                reconnectWithCapabilities()
                diagnostics.record("QuestAuthentication", "TrustedReconnect")
                openLibrary()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Any failure falls back to the password screen; a rejected device credential gets
                // its own message about pairing again.
                diagnostics.record("QuestAuthentication", "TrustedReconnectFailed", mapOf("errorCategory" to error.javaClass.simpleName))
                mutableState.update {
                    it.copy(
                        screen = QuestScreen.PASSWORD,
                        busy = false,
                        message = "",
                        error = if (error is DeviceCredentialRejectedException) {
                            "This headset is no longer paired. Sign in with the password or pair it again."
                        } else {
                            "The paired headset could not reconnect. Sign in with the password."
                        },
                    )
                }
            }
        }
    }

    /** Forgets the remembered server, its saved identity and the trusted credential, then searches again. */
    fun forgetServer() {
        // Only a local stop: the remembered server is being dropped, so no stop call is sent to
        // it.
        stopPlaybackLocally()
        pairingJob?.cancel()
        pinResume.clear()
        repository.forgetRememberedServer()
        mutableState.update {
            it.copy(screen = QuestScreen.DISCOVERY, selectedServer = null, servers = emptyList(), busy = false, quickResumeLocked = false, error = "")
        }
        // Cancelled first because refreshServers returns early while a search is active.
        discoveryJob?.cancel()
        refreshServers()
    }

    // Every place that sees an identity change uses this, so all of them land on the same trust
    // screen.
    private fun showTrust(error: ServerIdentityChangedException) {
        diagnostics.record("QuestDiscovery", "IdentityChanged")
        mutableState.update {
            it.copy(
                screen = QuestScreen.TRUST,
                busy = false,
                discoveryOutcome = DiscoveryOutcome.TLS_OR_TRUST_FAILURE,
                error = error.message.orEmpty(),
            )
        }
    }

    // ---- sign-in and pairing ----

    fun signIn(password: String) {
        val current = mutableState.value
        // Needs a chosen server and no other busy action.
        if (closed || current.busy || current.selectedServer == null) return
        mutableState.update { it.copy(busy = true, error = "", message = "") }
        authJob = scope.launch {
            try {
                repository.authenticateHeadset(password, getCapabilities())
                diagnostics.record("QuestAuthentication", "PasswordAccepted")
                openLibrary()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnostics.record("QuestAuthentication", "PasswordFailed", mapOf("errorCategory" to error.javaClass.simpleName))
                // The exception's own message is shown when it has text; otherwise a generic one.
                mutableState.update {
                    it.copy(busy = false, error = error.message?.takeIf(String::isNotBlank) ?: "Sign-in failed. Try again.")
                }
            }
        }
    }

    /** Shows a device code and polls the server until the operator approves or denies it, or it expires. */
    fun startPairing() {
        val current = mutableState.value
        if (closed || current.busy || current.selectedServer == null) return
        // A previous pairing poll is cancelled before a new code is asked for.
        pairingJob?.cancel()
        mutableState.update { it.copy(busy = true, error = "", message = "") }
        pairingJob = scope.launch {
            try {
                val pairing = repository.startPairing(getCapabilities())
                // The expiry is wall-clock milliseconds: expiresInSeconds 300 puts it 300 000 ms
                // after now.
                mutableState.update {
                    it.copy(
                        screen = QuestScreen.PAIRING,
                        busy = false,
                        pairingCode = pairing.deviceCode,
                        pairingExpiresAtMs = System.currentTimeMillis() + pairing.expiresInSeconds * 1_000L,
                        message = "Approve this code on the server.",
                    )
                }
                // Pending replies may change the interval; the first poll waits the interval given
                // at the start.
                var intervalSeconds = pairing.intervalSeconds
                while (true) {
                    // An interval of 0 or less still waits one second: 0 gives 1 000 ms, 5 gives 5
                    // 000 ms.
                    delay(intervalSeconds.coerceAtLeast(1) * 1_000L)
                    // Only Approved opens the library; Denied and Expired end on the password
                    // screen with a reason, and return@launch leaves the loop.
                    when (val result = repository.pollPairing(pairing.pairingId)) {
                        is PairingPollResult.Pending -> intervalSeconds = result.intervalSeconds
                        is PairingPollResult.Approved -> {
                            diagnostics.record("QuestAuthentication", "PairingApproved")
                            openLibrary()
                            return@launch
                        }
                        PairingPollResult.Denied -> {
                            endPairing("The server denied this headset.")
                            return@launch
                        }
                        PairingPollResult.Expired -> {
                            endPairing("The pairing code expired. Start pairing again.")
                            return@launch
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnostics.record("QuestAuthentication", "PairingFailed", mapOf("errorCategory" to error.javaClass.simpleName))
                endPairing(error.message?.takeIf(String::isNotBlank) ?: "Pairing failed. Try again.")
            }
        }
    }

    // Clears the code and its expiry together so the pairing screen cannot show a stale code.
    private fun endPairing(error: String) {
        mutableState.update {
            it.copy(screen = QuestScreen.PASSWORD, busy = false, pairingCode = "", pairingExpiresAtMs = 0L, message = "", error = error)
        }
    }

    /** Signs out of the server and returns to discovery. */
    fun signOut() {
        if (closed) return
        // Read before stopPlaybackLocally clears it, so the server session can still be stopped
        // below.
        val playback = mutableState.value.activePlayback
        stopPlaybackLocally()
        pinResume.clear()
        mutableState.update {
            it.copy(screen = QuestScreen.DISCOVERY, selectedServer = null, quickResumeLocked = false, busy = true, error = "")
        }
        // Both server calls are best effort: sign-out completes and discovery restarts even when
        // either fails.
        scope.launch {
            if (playback != null) {
                try {
                    repository.stopPlayback(playback.playbackId)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            }
            try {
                repository.logout()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
            mutableState.update { it.copy(busy = false) }
            refreshServers()
        }
    }

    /**
     * Reconnects with the trusted credential when one is stored, else sends the user to the
     * password screen.
     */
    internal suspend fun recoverTrustedSession() {
        // A second caller while a recovery runs returns at once without waiting for it, for
        // example when a heartbeat and a library load expire together.
        if (recoveringSession) return
        recoveringSession = true
        try {
            // reconnectTrusted is false both with no stored credential and when the reconnect
            // throws; either way the user must sign in.
            if (!reconnectTrusted()) requireSignIn("Your session expired. Sign in again to continue.")
        } finally {
            recoveringSession = false
        }
    }

    // Reports failure as false instead of throwing, so each caller picks its own fallback.
    private suspend fun reconnectTrusted(): Boolean {
        if (!repository.hasTrustedCredential()) return false
        return try {
            reconnectWithCapabilities()
            diagnostics.record("QuestAuthentication", "SessionRecovered")
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnostics.record("QuestAuthentication", "SessionRecoveryFailed", mapOf("errorCategory" to error.javaClass.simpleName))
            false
        }
    }

    // Drops playback without a server call, since the session is no longer usable.
    private fun requireSignIn(error: String) {
        stopPlaybackLocally()
        pinResume.clear()
        // Goes to the password screen while a server is still selected, otherwise to discovery;
        // the PIN lock and its retry time are cleared.
        mutableState.update {
            it.copy(
                screen = if (it.selectedServer != null) QuestScreen.PASSWORD else QuestScreen.DISCOVERY,
                busy = false,
                loadingMore = false,
                quickResumeLocked = false,
                quickResumeRetryAtMs = 0L,
                message = "",
                error = error,
            )
        }
    }

    // ---- library ----

    private suspend fun openLibrary() {
        // Clears everything tied to the previous server or session, thumbnails and preview frames
        // included, so loadLibrary starts from an empty list.
        mutableState.update {
            it.copy(
                screen = QuestScreen.LIBRARY,
                busy = true,
                media = emptyList(),
                mediaTotal = 0,
                catalogueOffset = 0,
                loadingMore = false,
                thumbnails = emptyMap(),
                previewFrames = emptyMap(),
                folderView = false,
                activeFolderId = "",
                pairingCode = "",
                pairingExpiresAtMs = 0L,
                message = "",
                error = "",
            )
        }
        // Cleared together with the thumbnails, so thumbnails that failed before are tried again.
        thumbnailRequests.clear()
        loadLibrary()
    }

    /** Reloads the first catalogue page (merged with the cached items), the playlists and the folders. */
    fun refreshLibrary() {
        if (closed || mutableState.value.selectedServer == null) return
        scope.launch { loadLibrary() }
    }

    private suspend fun loadLibrary() {
        try {
            // Only the first page holds the mutex; playlists and folders load after it is
            // released.
            catalogueMutex.withLock {
                val page = repository.cataloguePage(0, CATALOGUE_PAGE_SIZE)
                // The offset is reset to 0 before merging, so a refresh keeps cached items
                // (updated by revision) and paging resumes after page one: an offset of 180
                // becomes 60.
                mutableState.update { appendQuestCataloguePage(it.copy(catalogueOffset = 0), page).copy(busy = false) }
            }
            val playlists = repository.playlists()
            val folders = repository.logicalFolders()
            mutableState.update { it.copy(playlists = playlists, folders = folders.items) }
            diagnostics.record("QuestLibrary", "Loaded", mapOf("itemCount" to mutableState.value.media.size, "serverTotal" to mutableState.value.mediaTotal))
        } catch (error: CancellationException) {
            throw error
        } catch (_: AuthenticationExpiredException) {
            // Auth expiry clears busy and tries the trusted credential; if that fails the sign-in
            // screen follows.
            mutableState.update { it.copy(busy = false) }
            recoverTrustedSession()
        } catch (error: Exception) {
            diagnostics.record("QuestLibrary", "LoadFailed", mapOf("errorCategory" to error.javaClass.simpleName))
            mutableState.update { it.copy(busy = false, error = "The library could not be loaded.") }
        }
    }

    /** Loads the next catalogue page unless one is loading or every item is loaded. */
    fun loadNextCataloguePage() {
        val current = mutableState.value
        // Nothing happens while a page is loading or once the offset has reached the total, for
        // example offset 120 of 120.
        if (closed || current.loadingMore || current.catalogueOffset >= current.mediaTotal) return
        // Set before launching, so a second call in the same frame is refused.
        mutableState.update { it.copy(loadingMore = true) }
        scope.launch {
            try {
                catalogueMutex.withLock {
                    // Read again inside the mutex because a refresh or folder load may have moved
                    // the offset while this call waited.
                    val offset = mutableState.value.catalogueOffset
                    if (offset < mutableState.value.mediaTotal) {
                        val page = repository.cataloguePage(offset, CATALOGUE_PAGE_SIZE)
                        mutableState.update { appendQuestCataloguePage(it, page) }
                    }
                }
                // Cleared after the mutex is released, also when the recheck found nothing left to
                // load.
                mutableState.update { it.copy(loadingMore = false) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: AuthenticationExpiredException) {
                mutableState.update { it.copy(loadingMore = false) }
                recoverTrustedSession()
            } catch (error: Exception) {
                mutableState.update { it.copy(loadingMore = false, error = "More items could not be loaded.") }
            }
        }
    }

    fun setGridDensity(density: GridDensity) {
        mutableState.update { it.copy(gridDensity = density) }
    }

    /** Switches between the media grid and the folder tree; leaving the tree leaves its folder. */
    fun setFolderView(enabled: Boolean) {
        mutableState.update { it.copy(folderView = enabled, activeFolderId = if (enabled) it.activeFolderId else "") }
    }

    /** Opens a logical folder, loading catalogue pages until all of its media are at hand. */
    fun openFolder(folderId: String) {
        // The folder view switches even for an unknown id; paging only starts for a folder present
        // in the list.
        mutableState.update { it.copy(folderView = true, activeFolderId = folderId) }
        val folder = mutableState.value.folders.firstOrNull { it.id == folderId } ?: return
        val wanted = folder.mediaIds.toSet()
        // Opening another folder cancels the previous folder's paging.
        folderJob?.cancel()
        folderJob = scope.launch {
            try {
                catalogueMutex.withLock {
                    while (true) {
                        val current = mutableState.value
                        val held = current.media.mapTo(HashSet()) { it.id }
                        // Stops once every wanted id is held or the catalogue is exhausted; an
                        // unavailable item is filtered out of the list, so a folder holding one
                        // pages to the end.
                        if (held.containsAll(wanted) || current.catalogueOffset >= current.mediaTotal) break
                        val page = repository.cataloguePage(current.catalogueOffset, CATALOGUE_PAGE_SIZE)
                        // An empty page ends the loop even when mediaTotal says more remain, so an
                        // overstated total cannot keep it looping.
                        if (page.items.isEmpty()) break
                        mutableState.update { appendQuestCataloguePage(it, page) }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: AuthenticationExpiredException) {
                recoverTrustedSession()
            } catch (error: Exception) {
                mutableState.update { it.copy(error = "This folder could not be loaded.") }
            }
        }
    }

    // ---- thumbnails and preview frames ----

    fun requestThumbnail(media: RemoteMedia) {
        // Refused for media without a thumbnail, one already cached or one already requested; add
        // returns false in the last case.
        if (closed || !media.hasThumbnail || media.id in mutableState.value.thumbnails || !thumbnailRequests.add(media.id)) return
        scope.launch {
            try {
                val bitmap = decodeBitmap(thumbnailBytes(media))
                // Stored in the bounded map, so at most 180 thumbnails are kept and the oldest go
                // first.
                mutableState.update { it.copy(thumbnails = boundedQuestBitmaps(it.thumbnails, media.id, bitmap)) }
                // Removed only on success; the cache check above then keeps the id from being
                // fetched again.
                thumbnailRequests.remove(media.id)
            } catch (error: CancellationException) {
                // A cancelled fetch leaves the set so the thumbnail can be asked for again.
                thumbnailRequests.remove(media.id)
                throw error
            } catch (error: Exception) {
                // The id stays in the request set, so a failed thumbnail is not asked for again.
                diagnostics.record("QuestThumbnail", "Failed", mapOf("mediaId" to media.id, "errorCategory" to error.javaClass.simpleName))
            }
        }
    }

    /** Cycles preview frames 1-4 of a held card until [stopThumbnailPreview]. */
    fun startThumbnailPreview(media: RemoteMedia) {
        if (closed) return
        // A preview already running for another card is cancelled first; index 0 is set at once
        // and frame 1 is fetched first.
        previewJob?.cancel()
        mutableState.update { it.copy(previewingMediaId = media.id, previewFrameIndex = 0) }
        previewJob = scope.launch {
            var index = 1
            while (isActive) {
                val key = questPreviewKey(media.id, index)
                // Frames already cached are reused when the same card is held again.
                if (key !in mutableState.value.previewFrames) {
                    val bitmap = try {
                        decodeBitmap(repository.thumbnail(media.id, index))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        // Media without preview frames keep their thumbnail.
                        return@launch
                    }
                    // Preview frames share the 180-entry bound, keyed by media id and frame index.
                    mutableState.update { it.copy(previewFrames = boundedQuestBitmaps(it.previewFrames, key, bitmap)) }
                }
                mutableState.update { it.copy(previewFrameIndex = index) }
                delay(PREVIEW_FRAME_INTERVAL_MS)
                // Cycles 1, 2, 3, 4 and back to 1, since 4 % 4 + 1 = 1.
                index = index % 4 + 1
            }
        }
    }

    fun stopThumbnailPreview() {
        previewJob?.cancel()
        previewJob = null
        mutableState.update { it.copy(previewingMediaId = null, previewFrameIndex = 0) }
    }

    // Decodes on the Default dispatcher, off the main thread; a null from BitmapFactory becomes an
    // IOException so callers' generic handlers treat it as a failure.
    private suspend fun decodeBitmap(bytes: ByteArray): Bitmap = withContext(Dispatchers.Default) {
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("The image could not be decoded.")
    }

    // ---- images ----

    fun openImage(media: RemoteMedia) {
        if (closed) return
        stopThumbnailPreview()
        imageJob?.cancel()
        // busy with a null image shows the loading state until the decode ends.
        mutableState.update { it.copy(screen = QuestScreen.IMAGE, activeImageMedia = media, activeImage = null, busy = true, error = "") }
        imageJob = scope.launch {
            try {
                val bitmap = decodeBitmap(imageBytes(media))
                // Only the image still selected is shown; a decode that finishes after the user
                // moved on is dropped.
                if (mutableState.value.activeImageMedia?.id == media.id) {
                    mutableState.update { it.copy(activeImage = bitmap, busy = false) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: AuthenticationExpiredException) {
                mutableState.update { it.copy(busy = false) }
                recoverTrustedSession()
            } catch (error: Exception) {
                diagnostics.record("QuestImage", "Failed", mapOf("mediaId" to media.id, "errorCategory" to error.javaClass.simpleName))
                mutableState.update { it.copy(busy = false, error = "This image could not be opened.") }
            }
        }
    }

    /** Opens the previous (-1) or next (+1) image of the library; nothing past either end. */
    fun showAdjacentImage(step: Int) {
        val current = mutableState.value
        val media = current.activeImageMedia ?: return
        // Neighbours come only from the loaded list, images only, in list order.
        val images = current.media.filter { it.isImage }
        val index = images.indexOfFirst { it.id == media.id }
        // An image no longer in the list has no neighbours.
        if (index < 0) return
        // getOrNull gives nothing past either end, for example index 0 with step -1.
        images.getOrNull(index + step)?.let(::openImage)
    }

    fun closeImage() {
        imageJob?.cancel()
        mutableState.update { it.copy(screen = QuestScreen.LIBRARY, activeImage = null, activeImageMedia = null, busy = false, error = "") }
    }

    // ---- playback ----

    /**
     * Creates a playback session, starts the server's history session and plays from its saved
     * position (or from the start).
     */
    fun play(media: RemoteMedia, fromBeginning: Boolean = false) {
        // busy also refuses a second play while a session is being created.
        if (closed || mutableState.value.busy || media.isImage) return
        stopThumbnailPreview()
        // Kept so retryPlayback can start again when createPlayback itself failed and
        // activePlayback stayed null.
        lastPlayedMedia = media
        playbackJob?.cancel()
        recoveryJob?.cancel()
        // Any recovery of the previous media becomes stale before the new one starts.
        recoveryGate.invalidate()
        bControlMode = QuestBControlMode.AUTOMATIC
        val presentation = presentationFor(media)
        tuneSequence = questTuneSequence(presentation)
        tuneIndex = 0
        // Media without a positive width and height start at 16:9 until the decoder reports a
        // size.
        sourceAspectRatio = media.takeIf { it.width > 0 && it.height > 0 }
            ?.let { questDisplayAspectRatio(it.width, it.height) } ?: (16f / 9f)
        mutableState.update {
            it.copy(
                screen = QuestScreen.PLAYER,
                busy = true,
                activePlayback = null,
                positionMs = 0L,
                durationMs = media.durationMs,
                playing = false,
                controlsVisible = true,
                presentation = presentation,
                presentationAvailable = presentationSupported,
                videoDisplayAspectRatio = presentation.eyeAspect(sourceAspectRatio, media.name),
                markers = emptyList(),
                savedSessions = emptyList(),
                skipScenes = emptyList(),
                pendingSkipStartMs = null,
                playbackMoments = PlaybackMomentState(),
                playbackRecovery = PlaybackRecoveryView(),
                savedMomentsExpanded = false,
                settingsVisible = false,
                message = "",
                error = "",
            )
        }
        mutableSubtitleText.value = ""
        // The video panel and controls show before the session exists, so the loading state is
        // visible.
        onVideoVisibilityChanged(true)
        onControlsVisibilityChanged(true)
        playbackJob = scope.launch {
            try {
                val playback = repository.createPlayback(media)
                mutableState.update { it.copy(activePlayback = playback) }
                val history = repository.beginPlaybackHistory(media.id, fromBeginning)
                historySession = history
                // A finished video or an explicit restart starts at 0; otherwise at the saved
                // history position, such as 754 000 ms.
                val startMs = if (fromBeginning || history.completed) 0L else history.positionMs
                startPlayer(playback, startMs, autoplay = true)
                startHeartbeat(playback)
                mutableState.update { it.copy(busy = false) }
                diagnostics.record("QuestPlayback", "Started", mapOf("mediaId" to media.id, "positionMs" to startMs, "presentation" to presentation.storedValue()))
                mutateMoments { }
            } catch (error: CancellationException) {
                throw error
            } catch (_: AuthenticationExpiredException) {
                mutableState.update { it.copy(busy = false) }
                // A reconnect that succeeded leaves the screen on PLAYER, where the failure view
                // offers a retry; a required sign-in has already moved the screen away.
                recoverTrustedSession()
                if (mutableState.value.screen == QuestScreen.PLAYER) {
                    finishPlaybackFailure(PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED)
                }
            } catch (error: Exception) {
                mutableState.update { it.copy(busy = false) }
                // Other failures are classified the same way as player errors.
                finishPlaybackFailure(classifyPlaybackFailure(playbackFailureSignal(error)))
            }
        }
    }

    private fun startPlayer(playback: ActivePlayback, startPositionMs: Long, autoplay: Boolean) {
        // The earlier player is released first, with its listener removed, so it cannot report
        // into the new one.
        releasePlayer()
        // The generation ties this player's listener and ticker together; callbacks carrying an
        // older one are ignored.
        val generation = geometryGate.newPlayer()
        val exo = ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(DefaultMediaSourceFactory(repository.mediaDataSourceFactory()))
            .build()
        val events = PlayerEvents(generation)
        player = exo
        playerEvents = events
        exo.addListener(events)
        // Subtitle tracks get ExoPlayer selection flags from their metadata; default and forced
        // are OR-ed, so a track marked as both carries both flags.
        exo.setMediaItem(
            playback.mediaItem { track ->
                (if (track.default) C.SELECTION_FLAG_DEFAULT else 0) or (if (track.forced) C.SELECTION_FLAG_FORCED else 0)
            },
            startPositionMs,
        )
        // Volume 0 to 100 maps to 0.0 to 1.0, so 65 gives 0.65; muted plays at 0 without losing
        // the stored volume.
        exo.volume = if (mutableState.value.muted) 0f else mutableState.value.volume / 100f
        // The chosen subtitle is applied again because this is a fresh player.
        applySubtitleSelection()
        // A surface attached before this player existed is connected now.
        surface?.let(exo::setVideoSurface)
        exo.playWhenReady = autoplay
        exo.prepare()
        startPositionTicker(generation)
    }

    private fun releasePlayer() {
        // The ticker stops first so it never reads a released player.
        positionJob?.cancel()
        val exo = player ?: return
        // The listener is removed before release so release's own state changes raise no callbacks
        // here.
        playerEvents?.let(exo::removeListener)
        player = null
        playerEvents = null
        exo.release()
        // Clears any cue still on screen.
        mutableSubtitleText.value = ""
    }

    private fun startPositionTicker(generation: Long) {
        positionJob?.cancel()
        positionJob = scope.launch {
            // Ends once the generation is stale or the player is gone.
            while (isActive && geometryGate.isCurrent(generation)) {
                val exo = player ?: break
                val positionMs = exo.currentPosition
                // An unknown (TIME_UNSET) or zero duration keeps the state's value, such as the
                // media's durationMs, until the stream reports its own.
                val durationMs = exo.duration.takeIf { it != C.TIME_UNSET && it > 0L }
                mutableState.update { it.copy(positionMs = positionMs, durationMs = durationMs ?: it.durationMs) }
                // Skip scenes and A-B repeat are checked once per 250 ms tick, so a jump can land
                // up to one tick late.
                applyMoments(exo, positionMs)
                delay(POSITION_TICK_MS)
            }
        }
    }

    /** A-B repeat jumps back to A at B; the CUSTOM mode skips the enabled skip scenes. */
    private fun applyMoments(exo: ExoPlayer, positionMs: Long) {
        val current = mutableState.value
        val moments = current.playbackMoments
        val a = moments.aPositionMs
        val b = moments.bPositionMs
        // Repeat needs both points with B after A: A 10 000, B 20 000 and position 20 100 jump
        // back to 10 000; returning here leaves skip scenes to the next tick.
        if (moments.repeatEnabled && a != null && b != null && b > a && positionMs >= b) {
            exo.seekTo(a)
            return
        }
        if (moments.mode == PlaybackMode.CUSTOM) {
            // The first enabled scene whose range [start, end) holds the position jumps to its
            // end: a scene of 30 000 to 45 000 at 31 000 seeks to 45 000.
            current.skipScenes.firstOrNull { it.enabled && positionMs >= it.startMs && positionMs < it.endMs }
                ?.let { exo.seekTo(it.endMs) }
        }
    }

    private fun startHeartbeat(playback: ActivePlayback) {
        heartbeatJob?.cancel()
        // The first heartbeat goes out one interval (15 s) after start, then once per interval;
        // failures other than auth expiry are only recorded and the loop goes on.
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(HEARTBEAT_INTERVAL_MS)
                try {
                    // Reports whether the player is actually playing; with no player it reports
                    // false.
                    repository.heartbeat(playback.playbackId, player?.isPlaying == true)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: AuthenticationExpiredException) {
                    recoverTrustedSession()
                } catch (error: Exception) {
                    diagnostics.record("QuestPlayback", "HeartbeatFailed", mapOf("playbackId" to playback.playbackId, "errorCategory" to error.javaClass.simpleName))
                }
            }
        }
    }

    internal fun activeMediaId(): String? = mutableState.value.activePlayback?.media?.id

    // Reads the live player when there is one; otherwise the last position stored by the ticker or
    // a seek.
    private fun currentPositionMs(): Long = player?.currentPosition ?: mutableState.value.positionMs

    /**
     * Records the position in the server's playback history under [reason]; checkpoints run one at
     * a time, each carrying the revision of the one before. With [sync] the library's cached item
     * takes the recorded state at once.
     */
    internal suspend fun checkpointPlayback(reason: String, sync: Boolean = false) {
        checkpointMutex.withLock {
            // No history session (stopped or not yet begun) or no active playback makes the call a
            // no-op.
            val history = historySession ?: return
            val media = mutableState.value.activePlayback?.media ?: return
            val exo = player
            val completed = reason == "completed"
            // The player's duration when it is known and positive, else the state's.
            val durationMs = exo?.duration?.takeIf { it != C.TIME_UNSET && it > 0L } ?: mutableState.value.durationMs
            // A completion reports the full duration, so a duration of 120 000 with the player at
            // 119 800 sends 120 000; otherwise the live position, or the stored one once the
            // player is released.
            val positionMs = if (completed && durationMs > 0L) durationMs else (exo?.currentPosition ?: mutableState.value.positionMs)
            try {
                // Position and duration are floored at 0, and the request carries the revision of
                // the previous checkpoint.
                val checkpoint = repository.checkpointPlayback(
                    media.id,
                    PlaybackUpdate(history.sessionId, history.revision, positionMs.coerceAtLeast(0L), durationMs.coerceAtLeast(0L), completed, reason),
                )
                // Only a successful checkpoint advances the revision; after a failure the next one
                // sends the old revision again.
                historySession = checkpoint
                diagnostics.record("QuestPlayback", "Checkpoint", mapOf("reason" to reason, "positionMs" to positionMs, "revision" to checkpoint.revision))
                // The copy's revision is the larger of both, so preferNewestQuestPlaybackState
                // always takes it: a cached revision 9 with a checkpoint at 7 keeps 9 but still
                // takes the new position and completed flag.
                if (sync) {
                    mutableState.update { state ->
                        state.copy(
                            media = state.media.map {
                                if (it.id != media.id) it else preferNewestQuestPlaybackState(
                                    it,
                                    it.copy(
                                        resumePositionMs = checkpoint.positionMs,
                                        completed = checkpoint.completed,
                                        playbackRevision = maxOf(it.playbackRevision, checkpoint.revision),
                                    ),
                                )
                            },
                        )
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Failures are recorded and swallowed, so a pause, seek or stop never fails
                // because of history.
                diagnostics.record("QuestPlayback", "CheckpointFailed", mapOf("reason" to reason, "errorCategory" to error.javaClass.simpleName))
            }
        }
    }

    /** Attaches the video panel's surface (null detaches it); kept for players made later. */
    fun attachSurface(surface: Surface?) {
        // Stored so startPlayer can attach it to players made later.
        this.surface = surface
        // null clears the surface of the current player.
        player?.let { if (surface == null) it.clearVideoSurface() else it.setVideoSurface(surface) }
    }

    fun togglePlayPause() {
        val exo = player ?: return
        // Ignored off the player screen and while recovery restricts the controls.
        if (mutableState.value.screen != QuestScreen.PLAYER || mutableState.value.playbackRecovery.controlsRestricted) return
        // playWhenReady, not isPlaying, decides, so a buffering video is paused rather than
        // started again.
        if (exo.playWhenReady && exo.playbackState != Player.STATE_ENDED) {
            exo.pause()
        } else {
            // After the end, play starts over from 0.
            if (exo.playbackState == Player.STATE_ENDED) exo.seekTo(0L)
            exo.play()
        }
        notePlayerInteraction()
    }

    fun seekTo(positionMs: Long) {
        val exo = player ?: return
        val playback = mutableState.value.activePlayback ?: return
        // Sessions that cannot seek, and recovery that restricts the controls, ignore seeks.
        if (!playback.seekable || mutableState.value.playbackRecovery.controlsRestricted) return
        val durationMs = exo.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: mutableState.value.durationMs
        // With a known duration the target is clamped into it: duration 100 000 turns 120 000 into
        // 100 000 and -5 000 into 0; without one only the lower bound applies.
        val target = if (durationMs > 0L) positionMs.coerceIn(0L, durationMs) else positionMs.coerceAtLeast(0L)
        exo.seekTo(target)
        // The state moves at once so the bar does not wait for the next tick; ExoPlayer reports
        // the seek as a discontinuity, which triggers a seek checkpoint.
        mutableState.update { it.copy(positionMs = target) }
    }

    /** Seeks by [deltaMs] from the current position (the right stick's -/+10 s). */
    fun seekBy(deltaMs: Long) {
        if (mutableState.value.screen != QuestScreen.PLAYER || player == null) return
        // Position 42 000 with -10 000 asks for 32 000, and seekTo then clamps it.
        seekTo(currentPositionMs() + deltaMs)
        notePlayerInteraction()
    }

    fun setVolume(volume: Int) {
        val clamped = volume.coerceIn(0, 100)
        // Any volume change also unmutes.
        mutableState.update { it.copy(volume = clamped, muted = false) }
        player?.volume = clamped / 100f
    }

    fun toggleMute() {
        mutableState.update { it.copy(muted = !it.muted) }
        player?.volume = if (mutableState.value.muted) 0f else mutableState.value.volume / 100f
    }

    fun setCaptionsEnabled(enabled: Boolean) {
        mutableState.update { it.copy(captionsEnabled = enabled) }
        applySubtitleSelection()
    }

    /** "off", "auto" (a forced track, else the default one) or a track id of the session. */
    fun chooseSubtitle(choice: String) {
        // Any choice but "off" turns captions on; "off" leaves the captions flag as it was, since
        // chosenSubtitle returns null for it anyway.
        mutableState.update { it.copy(subtitleChoice = choice, captionsEnabled = choice != "off" || it.captionsEnabled) }
        applySubtitleSelection()
    }

    private fun chosenSubtitle(): ActiveSubtitleTrack? {
        val current = mutableState.value
        val playback = current.activePlayback ?: return null
        // With captions disabled no track is chosen, whatever the choice.
        if (!current.captionsEnabled) return null
        // "auto" prefers a forced track, then a default one, and gives null when neither exists;
        // an id missing from the session also gives null.
        return when (current.subtitleChoice) {
            "off" -> null
            "auto" -> playback.subtitles.firstOrNull { it.metadata.forced } ?: playback.subtitles.firstOrNull { it.metadata.default }
            else -> playback.subtitles.firstOrNull { it.metadata.id == current.subtitleChoice }
        }
    }

    private fun applySubtitleSelection() {
        val exo = player ?: return
        val chosen = chosenSubtitle()
        // Text is cleared only when no track is chosen; otherwise the next cues replace it.
        if (chosen == null) mutableSubtitleText.value = ""
        exo.selectSubtitleTrack(chosen)
    }

    /** Leaves the player: a close checkpoint, the server session stopped, the library refreshed. */
    fun stopPlayback() {
        // Runs while the player screen is shown or a session still exists.
        if (mutableState.value.screen != QuestScreen.PLAYER && mutableState.value.activePlayback == null) return
        val playback = mutableState.value.activePlayback
        cancelPlaybackJobs()
        // The listener is removed and the player paused at once, so no callback or playback runs
        // while the close checkpoint is sent.
        player?.let { exo ->
            playerEvents?.let(exo::removeListener)
            exo.pause()
        }
        leavePlayerScreen()
        mutableState.update { it.copy(busy = true) }
        scope.launch {
            // closeCheckpoint runs before releasePlayer and before historySession and
            // activePlayback are cleared, since checkpointPlayback returns without those and reads
            // the live position only while the player exists.
            closeCheckpoint()
            releasePlayer()
            historySession = null
            mutableState.update { it.copy(activePlayback = null, playing = false, positionMs = 0L, durationMs = 0L) }
            if (playback != null) {
                try {
                    // A failed server stop is only recorded; the screen has already left the
                    // player.
                    repository.stopPlayback(playback.playbackId)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    diagnostics.record("QuestPlayback", "StopFailed", mapOf("errorCategory" to error.javaClass.simpleName))
                }
            }
            mutableState.update { it.copy(busy = false) }
            diagnostics.record("QuestPlayback", "Stopped", mapOf("mediaId" to playback?.media?.id))
            // The library reloads once the session is closed.
            loadLibrary()
        }
    }

    /** Drops the player without reaching the server (its session is gone or being closed). */
    private fun stopPlaybackLocally() {
        // Nothing to do with no session, no player and no player screen.
        if (mutableState.value.activePlayback == null && player == null && mutableState.value.screen != QuestScreen.PLAYER) return
        cancelPlaybackJobs()
        releasePlayer()
        // Cleared without a checkpoint, since the server is not contacted.
        historySession = null
        if (mutableState.value.screen == QuestScreen.PLAYER) leavePlayerScreen()
        mutableState.update { it.copy(activePlayback = null, playing = false, positionMs = 0L, durationMs = 0L) }
    }

    private fun cancelPlaybackJobs() {
        // Both gates are invalidated first, so callbacks and recoveries already in flight drop out
        // before the jobs are cancelled.
        recoveryGate.invalidate()
        geometryGate.invalidate()
        playbackJob?.cancel()
        heartbeatJob?.cancel()
        recoveryJob?.cancel()
        controlsHideJob?.cancel()
        positionJob?.cancel()
        awaitingRecoveryResume = false
    }

    private fun leavePlayerScreen() {
        val current = mutableState.value
        // The scene is told to return to 2D only when something else was applied.
        if (appliedPresentation != QuestPresentation.TWO_D) {
            applyPresentation(QuestPresentation.TWO_D, sourceAspectRatio)
            appliedPresentation = QuestPresentation.TWO_D
        }
        // Passthrough is restored only if theatre mode was on.
        if (current.theatreMode) onTheatreModeChanged(false)
        mutableState.update {
            it.copy(
                screen = QuestScreen.LIBRARY,
                playing = false,
                controlsVisible = true,
                theatreMode = false,
                presentation = QuestPresentation.TWO_D,
                presentationAvailable = false,
                playbackRecovery = PlaybackRecoveryView(),
                pendingSkipStartMs = null,
                savedMomentsExpanded = false,
                settingsVisible = false,
                message = "",
            )
        }
        onVideoVisibilityChanged(false)
        onControlsVisibilityChanged(true)
    }

    // ---- failure and recovery ----

    private fun onPlaybackFailure(error: PlaybackException) {
        // Errors arriving after the session is gone are ignored.
        val playback = mutableState.value.activePlayback ?: return
        val category = classifyPlaybackFailure(playbackFailureSignal(error))
        // Captured before any recovery, so the new player resumes where this one failed.
        val positionMs = currentPositionMs()
        diagnostics.record(
            "Playback",
            "QuestPlaybackFailed",
            mapOf("mediaId" to playback.media.id, "playbackErrorCategory" to category.name, "errorCode" to error.errorCodeName, "positionMs" to positionMs),
        )
        diagnostics.recordException("Playback", "QuestPlayerError", error, mapOf("playbackErrorCategory" to category.name))
        // Invalidating stops any earlier recovery and gives this one its own generation.
        val generation = recoveryGate.invalidate()
        recoveryJob?.cancel()
        when {
            // An expired login is reconnected with the trusted credential first and then handled
            // as an expired session, which creates a new one; without trust the user must sign in.
            category == PlaybackFailureCategory.AUTHENTICATION_EXPIRED -> recoveryJob = scope.launch {
                if (reconnectTrusted()) {
                    runPlaybackRecovery(PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED, 1, positionMs, generation)
                } else {
                    requireSignIn(playbackFailureMessage(category))
                }
            }
            // Reconnectable categories and converted streams are retried; any other category fails
            // at once.
            playbackFailureCanReconnect(category) || category == PlaybackFailureCategory.CONVERTED_STREAM_LINEAR_ONLY ->
                recoveryJob = scope.launch { runPlaybackRecovery(category, 1, positionMs, generation) }
            else -> finishPlaybackFailure(category)
        }
    }

    /**
     * Retries with growing delays: a heartbeat keeps a live session, an expired one (or a
     * converted stream, which plays only from the start) gets a new session; the player restarts
     * at [resumePositionMs].
     */
    private suspend fun runPlaybackRecovery(
        initialCategory: PlaybackFailureCategory,
        firstAttempt: Int,
        resumePositionMs: Long,
        generation: Long,
    ) {
        var category = initialCategory
        // A converted stream restarts from 0 wherever it failed.
        val linearOnly = initialCategory == PlaybackFailureCategory.CONVERTED_STREAM_LINEAR_ONLY
        val resumeAt = if (linearOnly) 0L else resumePositionMs
        // One attempt per delay: attempts 1, 2 and 3 wait 1, 2 and 4 s, so when all of them fail
        // the final failure shows after about 7 s plus the calls' own time.
        for (attempt in firstAttempt..RECOVERY_DELAYS_MS.size) {
            val delayMs = RECOVERY_DELAYS_MS[attempt - 1]
            // Stops if the session was cleared meanwhile.
            val playback = mutableState.value.activePlayback ?: return
            mutableState.update {
                it.copy(
                    controlsVisible = true,
                    playbackRecovery = PlaybackRecoveryView(
                        PlaybackRecoveryPhase.RECONNECTING,
                        category,
                        attempt,
                        RECOVERY_DELAYS_MS.size,
                        delayMs,
                        playbackFailureMessage(category),
                    ),
                )
            }
            onControlsVisibilityChanged(true)
            diagnostics.markReconnectStart(playback.media.id, playback.playbackId, resumeAt, attempt, delayMs)
            delay(delayMs)
            // After the wait, a newer failure, play, stop or final failure has made this run
            // stale, and it ends without touching the state.
            if (!recoveryGate.isCurrent(generation)) return
            try {
                // An expired session or a converted stream always gets a new session; other
                // categories first test the old one with a heartbeat.
                val recreate = category == PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED || linearOnly
                val recovered = if (recreate) {
                    recreatePlayback(playback, generation)
                } else {
                    try {
                        repository.heartbeat(playback.playbackId)
                        playback
                    } catch (error: ApiException) {
                        // A 404 or the session-expired code means the session is gone, so a new
                        // one is made; any other API error goes to the classification below.
                        if (error.status != 404 && error.code != "playback_session_expired") throw error
                        recreatePlayback(playback, generation)
                    }
                }
                // Checked again because the calls above can take long enough for a newer event to
                // take over.
                if (!recoveryGate.isCurrent(generation)) return
                // Set before startPlayer so the new player's first STATE_READY sees it.
                awaitingRecoveryResume = true
                startPlayer(recovered, resumeAt, autoplay = true)
                startHeartbeat(recovered)
                // playbackSessionRecreated compares identity: a session confirmed by heartbeat is
                // the same object that went in.
                diagnostics.record(
                    "Playback",
                    "QuestReconnectPrepared",
                    mapOf("mediaId" to recovered.media.id, "positionMs" to resumeAt, "retryNumber" to attempt, "playbackSessionRecreated" to (recovered !== playback)),
                )
                return
            } catch (error: CancellationException) {
                throw error
            } catch (_: AuthenticationExpiredException) {
                // Auth expiry during an attempt reconnects with trust; on success the next attempt
                // recreates the session, otherwise the user must sign in.
                if (!reconnectTrusted()) {
                    requireSignIn(playbackFailureMessage(PlaybackFailureCategory.AUTHENTICATION_EXPIRED))
                    return
                }
                category = PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED
            } catch (error: Exception) {
                category = classifyPlaybackFailure(playbackFailureSignal(error))
                if (!playbackFailureCanReconnect(category)) {
                    finishPlaybackFailure(category)
                    return
                }
                // Any other reconnectable failure is retried as SERVER_UNAVAILABLE, which starts
                // with a heartbeat on the next attempt.
                if (category != PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED) category = PlaybackFailureCategory.SERVER_UNAVAILABLE
            }
        }
        // Every attempt used up: the final failure carries the last category.
        finishPlaybackFailure(category)
    }

    private suspend fun recreatePlayback(playback: ActivePlayback, generation: Long): ActivePlayback {
        // The new session is made before the old one is stopped; stopping the old one is best
        // effort.
        val recreated = repository.recreatePlayback(playback.media)
        try {
            repository.stopPlayback(playback.playbackId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
        // A stale recovery stops the session it made and leaves the state to the newer one.
        if (!recoveryGate.isCurrent(generation)) {
            runCatching { repository.stopPlayback(recreated.playbackId) }
        } else {
            // Only a current recovery publishes the new session.
            mutableState.update { it.copy(activePlayback = recreated) }
        }
        return recreated
    }

    private fun finishPlaybackFailure(category: PlaybackFailureCategory) {
        // Ends any other recovery run and cancels a pending resumed notice.
        recoveryGate.invalidate()
        awaitingRecoveryResume = false
        controlsHideJob?.cancel()
        // The player is paused, not released.
        player?.pause()
        mutableState.update {
            it.copy(
                playing = false,
                busy = false,
                controlsVisible = true,
                playbackRecovery = PlaybackRecoveryView(PlaybackRecoveryPhase.FAILED, category, message = playbackFailureMessage(category)),
            )
        }
        onControlsVisibilityChanged(true)
        diagnostics.record("Playback", "QuestPlaybackFailedFinal", mapOf("playbackErrorCategory" to category.name))
    }

    /** Retries a failed playback from its position (when the failure allows it). */
    fun retryPlayback() {
        val current = mutableState.value
        // Only a failure view that allows a retry, and that has a category, reacts.
        if (!current.playbackRecovery.retryAllowed) return
        val category = current.playbackRecovery.category ?: return
        // When no session was ever created, playback starts again from scratch with the remembered
        // media.
        if (current.activePlayback == null) {
            val media = lastPlayedMedia ?: return
            mutableState.update { it.copy(playbackRecovery = PlaybackRecoveryView()) }
            play(media)
            return
        }
        val generation = recoveryGate.invalidate()
        recoveryJob?.cancel()
        // A category that cannot reconnect is retried as an expired session, so a new one is
        // created; the position is read now, before the coroutine runs.
        recoveryJob = scope.launch {
            runPlaybackRecovery(
                if (playbackFailureCanReconnect(category)) category else PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED,
                1,
                currentPositionMs(),
                generation,
            )
        }
    }

    /** Plays the failed media again from its beginning. */
    fun restartFromBeginning() {
        val current = mutableState.value
        if (!current.playbackRecovery.restartFromBeginningAllowed) return
        // Prefers the media of the live session, else the last one played.
        val media = current.activePlayback?.media ?: lastPlayedMedia ?: return
        val playback = current.activePlayback
        // The local stop clears activePlayback and the player; the old server session is stopped
        // in the background.
        stopPlaybackLocally()
        if (playback != null) {
            scope.launch {
                try {
                    repository.stopPlayback(playback.playbackId)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            }
        }
        // fromBeginning asks the history for a fresh start and plays from 0.
        play(media, fromBeginning = true)
    }

    // ---- controls ----

    /** Any touch or pointer on the player: shows the controls and restarts their hide timer. */
    fun notePlayerInteraction() {
        if (mutableState.value.screen != QuestScreen.PLAYER) return
        // An interaction after B hid the controls hands them back to the automatic timer.
        if (bControlMode == QuestBControlMode.HIDDEN) bControlMode = QuestBControlMode.AUTOMATIC
        setControlsVisible(true)
        scheduleControlsHide()
    }

    internal fun scheduleControlsHide() {
        // Every call restarts the 3.5 s timer; outside AUTOMATIC no timer runs.
        controlsHideJob?.cancel()
        if (bControlMode != QuestBControlMode.AUTOMATIC) return
        controlsHideJob = scope.launch {
            delay(CONTROLS_HIDE_DELAY_MS)
            val current = mutableState.value
            // Busy work, a paused activity, open panels, a pending skip start or any recovery
            // phase keep the controls up.
            val requiresAttention = current.busy || current.activityPaused || current.settingsVisible ||
                current.savedMomentsExpanded || current.pendingSkipStartMs != null ||
                current.playbackRecovery.phase != PlaybackRecoveryPhase.IDLE
            if (shouldHideQuestControls(current.screen == QuestScreen.PLAYER, current.playing, current.inputFocused, requiresAttention)) {
                setControlsVisible(false)
            }
        }
    }

    private fun setControlsVisible(visible: Boolean) {
        // The callback fires only on a real change.
        if (mutableState.value.controlsVisible == visible) return
        mutableState.update { it.copy(controlsVisible = visible) }
        onControlsVisibilityChanged(visible)
    }

    /** Button B seen as a panel click in the scene. */
    fun onButtonBPressedInScene() {
        if (mutableState.value.screen != QuestScreen.PLAYER) return
        // Both B routes feed the same gate, and only a press it accepts at this uptime toggles the
        // controls.
        if (buttonBGate.scenePress(SystemClock.uptimeMillis())) toggleControlsByButtonB()
    }

    /** Button B seen as the activity's key release. */
    fun onButtonBKeyReleased(event: KeyEvent?) {
        if (mutableState.value.screen != QuestScreen.PLAYER) return
        // Without an event, press and release both take the current uptime.
        val upAt = event?.eventTime ?: SystemClock.uptimeMillis()
        if (buttonBGate.keyRelease(event?.downTime ?: upAt, upAt)) toggleControlsByButtonB()
    }

    private fun toggleControlsByButtonB() {
        // afterBPress picks the next mode from the current visibility; the controls show only in
        // PINNED, and the timer is cancelled either way.
        bControlMode = bControlMode.afterBPress(mutableState.value.controlsVisible)
        controlsHideJob?.cancel()
        setControlsVisible(bControlMode == QuestBControlMode.PINNED)
    }

    /** Input focus of the headset session: the controls stay up while another app has the input. */
    fun onInputFocusChanged(focused: Boolean) {
        mutableState.update { it.copy(inputFocused = focused) }
        // Regaining focus restarts the timer; losing it on the player cancels the timer and shows
        // the controls.
        if (focused) {
            scheduleControlsHide()
        } else if (mutableState.value.screen == QuestScreen.PLAYER) {
            controlsHideJob?.cancel()
            setControlsVisible(true)
        }
    }

    fun setSettingsVisible(visible: Boolean) {
        mutableState.update { it.copy(settingsVisible = visible) }
        // Closing restarts the timer; while open, the timer's check keeps the controls up.
        if (!visible) scheduleControlsHide()
    }

    fun setSavedMomentsExpanded(expanded: Boolean) {
        mutableState.update { it.copy(savedMomentsExpanded = expanded) }
        if (!expanded) scheduleControlsHide()
    }

    /** The measured height of the player controls; the scene sizes their panel to it. */
    fun reportControlContentHeight(measuredDp: Float) {
        val current = mutableState.value
        // Whether an expanded panel is open is passed with the measurement.
        val height = questControlContentHeightDp(measuredDp, current.savedMomentsExpanded || current.settingsVisible)
        // Changes under half a dp are ignored, for example 412.3 to 412.6.
        if (kotlin.math.abs(height - controlContentHeightDp) < 0.5f) return
        controlContentHeightDp = height
        onControlContentHeightChanged(height)
    }

    /** Joystick scroll from the activity, for the current list. */
    fun emitScroll(pixels: Float) {
        // Never suspends; with no collector the value is simply lost.
        scrollRequests.tryEmit(pixels)
    }

    // ---- presentation and screen size ----

    private fun presentationFor(media: RemoteMedia): QuestPresentation {
        // Without scene support every video is flat.
        if (!presentationSupported) return QuestPresentation.TWO_D
        val serverId = mutableState.value.selectedServer?.serverId.orEmpty()
        // A presentation saved for this server and video wins; otherwise one guessed from the
        // media.
        return presentationStore.load(serverId, media) ?: questPresentationGuess(media)
    }

    /** Steps to the next projection / stereo layout / eye order of this video's sequence. */
    fun cyclePresentation() {
        val current = mutableState.value
        if (!current.presentationAvailable || current.activePlayback == null) return
        // Steps past a candidate that could not be shown, so the next press tries the one after it.
        tuneIndex = (tuneIndex + 1).mod(tuneSequence.size)
        showPresentation(tuneSequence[tuneIndex])
    }

    /** Remembers the current presentation for this video on this server. */
    fun savePresentation() {
        val current = mutableState.value
        val media = current.activePlayback?.media ?: return
        if (!current.presentationAvailable) return
        // saved is false when the store could not write it, and the message says so.
        val saved = presentationStore.save(current.selectedServer?.serverId.orEmpty(), media, current.presentation)
        diagnostics.record("Quest3D", "PresentationSaved", mapOf("saved" to saved, "presentation" to current.presentation.storedValue()))
        mutableState.update { it.copy(message = if (saved) "3D format saved for this video." else "The 3D format could not be saved.") }
    }

    private fun showPresentation(next: QuestPresentation) {
        val media = mutableState.value.activePlayback?.media ?: return
        val aspect = next.eyeAspect(sourceAspectRatio, media.name)
        // applyPresentation reports whether the scene could show it; only then do the state and
        // the applied record change.
        if (applyPresentation(next, aspect)) {
            appliedPresentation = next
            appliedAspectRatio = aspect
            mutableState.update { it.copy(presentation = next, videoDisplayAspectRatio = aspect, message = "") }
        } else {
            mutableState.update { it.copy(message = "That 3D format could not be shown.") }
        }
        notePlayerInteraction()
    }

    /**
     * A new source aspect from the decoder: the screen keeps its area, and the panel is rebuilt
     * for the per-eye aspect of the current presentation.
     */
    private fun applyVideoAspect(aspectRatio: Float) {
        // Stored even without a session, so a later presentation change uses it.
        sourceAspectRatio = aspectRatio
        val current = mutableState.value
        val media = current.activePlayback?.media ?: return
        val presentation = current.presentation
        val eyeAspect = presentation.eyeAspect(aspectRatio, media.name)
        // The current screen size comes from the scene, or is rebuilt from the state's aspect and
        // long edge.
        val previous = currentVideoDimensions() ?: questScreenDimensions(current.videoDisplayAspectRatio, current.screenLongEdgeMeters)
        // Immersive layouts keep the long edge; a flat screen gets the long edge that keeps its
        // area at the new aspect.
        val longEdge = if (presentation.isImmersive) current.screenLongEdgeMeters else questLongEdgePreservingArea(previous, eyeAspect)
        mutableState.update { it.copy(videoDisplayAspectRatio = eyeAspect, screenLongEdgeMeters = longEdge) }
        // Plain 2D only resizes the flat panel.
        if (presentation == QuestPresentation.TWO_D && appliedPresentation == QuestPresentation.TWO_D) {
            onVideoAspectRatioChanged(eyeAspect)
        } else if (presentation == appliedPresentation && kotlin.math.abs(eyeAspect - appliedAspectRatio) < 1e-3f) {
            // Already shown at this aspect; an immersive panel would be rebuilt for nothing.
        } else if (applyPresentation(presentation, eyeAspect)) {
            appliedPresentation = presentation
            appliedAspectRatio = eyeAspect
        } else {
            // When the scene refuses, the state, panel and applied record all fall back to 2D so a
            // picture stays visible.
            appliedPresentation = QuestPresentation.TWO_D
            mutableState.update {
                it.copy(presentation = QuestPresentation.TWO_D, videoDisplayAspectRatio = QuestPresentation.TWO_D.eyeAspect(aspectRatio))
            }
            onVideoAspectRatioChanged(QuestPresentation.TWO_D.eyeAspect(aspectRatio))
        }
        diagnostics.record("QuestScreen", "VideoAspect", mapOf("aspectRatio" to eyeAspect, "longEdgeMeters" to longEdge))
    }

    /** Button X: the flat screen back to its reset size (2.56 m long edge). */
    fun resetScreenSize() {
        val current = mutableState.value
        if (current.screen != QuestScreen.PLAYER || current.presentation.isImmersive) return
        // Keeps the current aspect and only changes the long edge.
        val dimensions = questScreenDimensions(current.videoDisplayAspectRatio, QUEST_RESET_SCREEN_EDGE_METERS)
        mutableState.update { it.copy(screenLongEdgeMeters = QUEST_RESET_SCREEN_EDGE_METERS) }
        applyVideoDimensions(dimensions)
        diagnostics.record("QuestScreen", "SizeReset", mapOf("longEdgeMeters" to QUEST_RESET_SCREEN_EDGE_METERS))
    }

    /** The size the user gave the screen with the resize handles. */
    internal fun acceptSpatialResize(dimensions: QuestScreenDimensions) {
        val longEdge = maxOf(dimensions.width, dimensions.height)
        // NaN, infinite or non-positive sizes are ignored.
        if (!longEdge.isFinite() || longEdge <= 0f) return
        // Sizes beyond the limits are clamped rather than refused.
        val clamped = longEdge.coerceIn(QUEST_MIN_SCREEN_EDGE_METERS, QUEST_MAX_SCREEN_EDGE_METERS)
        mutableState.update { it.copy(screenLongEdgeMeters = clamped) }
        diagnostics.record("QuestScreen", "Resized", mapOf("longEdgeMeters" to clamped))
    }

    /** Theatre mode turns passthrough off around the screen. */
    fun setTheatreMode(enabled: Boolean) {
        // A no-op off the player or when already in that mode.
        if (mutableState.value.screen != QuestScreen.PLAYER || mutableState.value.theatreMode == enabled) return
        mutableState.update { it.copy(theatreMode = enabled) }
        onTheatreModeChanged(enabled)
    }

    // ---- saved moments ----

    fun addMarker(name: String = "") {
        // The media id and position are read now, before the coroutine runs.
        val mediaId = activeMediaId() ?: return
        val positionMs = currentPositionMs()
        // Names are trimmed before they are sent.
        scope.launch { mutateMoments { repository.addMarker(mediaId, positionMs, name.trim()) } }
    }

    fun renameMarker(markerId: String, name: String) {
        val mediaId = activeMediaId() ?: return
        scope.launch { mutateMoments { repository.renameMarker(mediaId, markerId, name.trim()) } }
    }

    fun deleteMarker(markerId: String) {
        val mediaId = activeMediaId() ?: return
        scope.launch { mutateMoments { repository.deleteMarker(mediaId, markerId) } }
    }

    /** Saves the position with the A-B points, repeat and playback mode under [name]. */
    fun savePlaybackSession(name: String) {
        val mediaId = activeMediaId() ?: return
        val moments = mutableState.value.playbackMoments
        // A missing A or B point is sent as has=false with 0.
        val request = SavePlaybackSessionRequest(
            name = name.trim(),
            positionMs = currentPositionMs(),
            hasA = moments.aPositionMs != null,
            aPositionMs = moments.aPositionMs ?: 0L,
            hasB = moments.bPositionMs != null,
            bPositionMs = moments.bPositionMs ?: 0L,
            repeatEnabled = moments.repeatEnabled,
            customPlayback = moments.mode == PlaybackMode.CUSTOM,
        )
        scope.launch { mutateMoments { repository.savePlaybackSession(mediaId, request) } }
    }

    fun renamePlaybackSession(sessionId: String, name: String) {
        val mediaId = activeMediaId() ?: return
        scope.launch { mutateMoments { repository.renamePlaybackSession(mediaId, sessionId, name.trim()) } }
    }

    fun deletePlaybackSession(sessionId: String) {
        val mediaId = activeMediaId() ?: return
        scope.launch { mutateMoments { repository.deletePlaybackSession(mediaId, sessionId) } }
    }

    /** Restores a saved session: its A-B points, repeat and mode, then its position. */
    fun applyPlaybackSession(session: SavedPlaybackSession) {
        mutableState.update {
            it.copy(
                playbackMoments = PlaybackMomentState(
                    aPositionMs = session.aPositionMs.takeIf { session.hasA },
                    bPositionMs = session.bPositionMs.takeIf { session.hasB },
                    repeatEnabled = session.repeatEnabled,
                    mode = if (session.customPlayback) PlaybackMode.CUSTOM else PlaybackMode.ORIGINAL,
                ),
            )
        }
        // The moments are restored first; seekTo can still refuse the position on a session that
        // cannot seek or under restricted recovery, leaving only the moments.
        seekTo(session.positionMs)
    }

    fun setRepeatStart() {
        // A is set at the live position without checking B; applyMoments ignores a B at or before
        // A.
        val positionMs = currentPositionMs()
        mutableState.update { it.copy(playbackMoments = it.playbackMoments.copy(aPositionMs = positionMs)) }
    }

    fun setRepeatEnd() {
        val positionMs = currentPositionMs()
        mutableState.update { it.copy(playbackMoments = it.playbackMoments.copy(bPositionMs = positionMs)) }
    }

    fun setRepeatEnabled(enabled: Boolean) {
        mutableState.update { it.copy(playbackMoments = it.playbackMoments.copy(repeatEnabled = enabled)) }
    }

    fun clearRepeat() {
        mutableState.update { it.copy(playbackMoments = it.playbackMoments.copy(aPositionMs = null, bPositionMs = null, repeatEnabled = false)) }
    }

    /** ORIGINAL plays everything; CUSTOM skips the enabled skip scenes. */
    fun setPlaybackMode(mode: PlaybackMode) {
        mutableState.update { it.copy(playbackMoments = it.playbackMoments.copy(mode = mode)) }
    }

    /** First press marks where a skip scene starts; [endSkipScene] saves it. */
    fun startSkipScene() {
        if (activeMediaId() == null) return
        val positionMs = currentPositionMs()
        // Pressing again overwrites the pending start.
        mutableState.update { it.copy(pendingSkipStartMs = positionMs) }
    }

    fun endSkipScene(name: String) {
        val mediaId = activeMediaId() ?: return
        val startMs = mutableState.value.pendingSkipStartMs ?: return
        val endMs = currentPositionMs()
        // The pending start is cleared before validation, so a refused scene needs a new start.
        mutableState.update { it.copy(pendingSkipStartMs = null) }
        // A start of 50 000 with an end of 48 000 is refused.
        if (endMs <= startMs) {
            mutableState.update { it.copy(error = "A skip scene must end after it starts.") }
            return
        }
        scope.launch { mutateMoments { repository.addSkipScene(mediaId, SkipSceneRequest(startMs, endMs, name.trim())) } }
    }

    fun cancelSkipScene() {
        mutableState.update { it.copy(pendingSkipStartMs = null) }
    }

    // Only the name and enabled flag change; start and end are sent unchanged.
    fun updateSkipScene(scene: MediaSkipScene, name: String = scene.name, enabled: Boolean = scene.enabled) {
        val mediaId = activeMediaId() ?: return
        scope.launch {
            mutateMoments { repository.updateSkipScene(mediaId, scene.id, SkipSceneRequest(scene.startMs, scene.endMs, name.trim(), enabled)) }
        }
    }

    fun deleteSkipScene(sceneId: String) {
        val mediaId = activeMediaId() ?: return
        scope.launch { mutateMoments { repository.deleteSkipScene(mediaId, sceneId) } }
    }

    // ---- PIN quick resume ----

    /** Turns quick resume on with a PIN of 4 to 8 digits; leaving the app then locks it. */
    fun enableQuickResume(pin: String) {
        // Only 4 to 8 ASCII digits: "12345" passes, "123" and "12a4" fail.
        if (!pin.matches(Regex("^[0-9]{4,8}$"))) {
            mutableState.update { it.copy(error = "Choose a PIN of 4 to 8 digits.") }
            return
        }
        // Every new PIN gets a fresh random salt.
        pinSalt = ByteArray(16).also(SecureRandom()::nextBytes)
        pinDigest = pinDigest(pin)
        // A fresh record starts with no failed attempts.
        quickResumeRecord = QuickResumeRecord(enabled = true)
        pinResume.clear()
        mutableState.update { it.copy(quickResumeEnabled = true, quickResumeLocked = false, quickResumeRetryAtMs = 0L, error = "") }
        diagnostics.record("QuestQuickResume", "Enabled")
    }

    fun disableQuickResume() {
        // With no digest, every later PIN check fails.
        pinDigest = null
        quickResumeRecord = QuickResumeRecord(enabled = false)
        pinResume.clear()
        mutableState.update { it.copy(quickResumeEnabled = false, quickResumeLocked = false, quickResumeRetryAtMs = 0L) }
        diagnostics.record("QuestQuickResume", "Disabled")
    }

    /**
     * Unlocks with the PIN within the hour; wrong PINs lock out for a growing time (retry time in
     * elapsed-realtime ms), the fifth one or a dead session without trust asks for a full sign-in.
     */
    fun unlockWithPin(pin: String) {
        // Only while locked, and one unlock at a time.
        if (!mutableState.value.quickResumeLocked || unlockJob?.isActive == true) return
        mutableState.update { it.copy(busy = true, error = "") }
        unlockJob = scope.launch {
            try {
                // pinResume.unlock receives the PIN check plus the session, trust and reconnect
                // calls, and returns one of three results.
                when (
                    val result = pinResume.unlock(
                        pin,
                        ::verifyPin,
                        validateSessionForResumeRef(repository),
                        hasTrustedCredentialRef(repository),
                        { reconnectWithCapabilities() },
                    )
                ) {
                    is QuestPinResumeResult.Ready -> {
                        pinResume.clear()
                        mutableState.update { it.copy(quickResumeLocked = false, quickResumeRetryAtMs = 0L, busy = false, error = "") }
                        diagnostics.record("QuestQuickResume", "Unlocked", mapOf("reconnected" to result.reconnected))
                    }
                    is QuestPinResumeResult.Rejected -> mutableState.update {
                        // The retry time comes from the policy and grows with each wrong PIN.
                        it.copy(busy = false, quickResumeRetryAtMs = result.retryAtMs, error = "That PIN is not correct.")
                    }
                    QuestPinResumeResult.AuthenticationRequired -> {
                        diagnostics.record("QuestQuickResume", "FullSignInRequired")
                        // The attempt record restarts, still enabled while a PIN is set, and the
                        // session is expired locally before the sign-in screen opens.
                        quickResumeRecord = QuickResumeRecord(enabled = pinDigest != null)
                        repository.expireSessionImmediately()
                        requireSignIn("Sign in again to continue.")
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                diagnostics.record("QuestQuickResume", "CheckFailed", mapOf("errorCategory" to error.javaClass.simpleName))
                mutableState.update { it.copy(busy = false, error = "The session could not be checked. Try again.") }
            }
        }
    }

    private fun verifyPin(pin: String): QuickResumeResult {
        val expected = pinDigest
        // MessageDigest.isEqual takes the same time wherever the bytes differ; with no digest set,
        // nothing matches.
        val matches = expected != null && MessageDigest.isEqual(expected, pinDigest(pin))
        // The policy gets the match and the elapsed-realtime clock, which does not jump with
        // wall-clock changes, and returns the next record with the result.
        val (next, result) = QuickResumePolicy.evaluate(quickResumeRecord, matches, true, SystemClock.elapsedRealtime())
        quickResumeRecord = next
        return result
    }

    private fun pinDigest(pin: String): ByteArray =
        MessageDigest.getInstance("SHA-256").apply { update(pinSalt) }.digest(pin.toByteArray())

    // ---- lifecycle, back and diagnostics ----

    fun onActivityResumed() {
        mutableState.update { it.copy(activityPaused = false) }
    }

    fun onActivityPaused() {
        mutableState.update { it.copy(activityPaused = true) }
    }

    /** Leaving the app pauses the video and, with quick resume on, locks behind the PIN. */
    fun onStopped() {
        // The video pauses on every stop.
        player?.pause()
        val current = mutableState.value
        // Locks only with quick resume on and a signed-in screen; discovery and sign-in screens
        // are never locked.
        if (current.quickResumeEnabled && current.screen in SIGNED_IN_SCREENS) {
            pinResume.lock()
            mutableState.update { it.copy(quickResumeLocked = true) }
            diagnostics.record("QuestQuickResume", "Locked")
        }
    }

    fun onNetworkUnavailable() {
        diagnostics.record("QuestNetwork", "LocalNetworkLost", mapOf("screen" to mutableState.value.screen.name))
        mutableState.update { it.copy(error = "The local network connection was lost. Reconnect to the server's Wi-Fi or Ethernet.") }
    }

    /**
     * Back (B, Y or the system back): one step up from the current screen; from the first screen
     * (or under the PIN lock) it leaves the app.
     */
    fun navigateBack() {
        val current = mutableState.value
        // Under the lock, back leaves the app instead of revealing any screen.
        if (current.quickResumeLocked) {
            onExit()
            return
        }
        when (current.screen) {
            QuestScreen.DISCOVERY -> onExit()
            QuestScreen.TRUST, QuestScreen.PASSWORD, QuestScreen.PAIRING -> {
                authJob?.cancel()
                pairingJob?.cancel()
                // Cancels both jobs and disconnects before returning to discovery.
                repository.disconnectImmediately()
                mutableState.update {
                    it.copy(screen = QuestScreen.DISCOVERY, selectedServer = null, busy = false, pairingCode = "", pairingExpiresAtMs = 0L, error = "")
                }
            }
            QuestScreen.LIBRARY -> when {
                // Settings close first, then the folder steps up, and only then does back leave
                // the app.
                current.settingsVisible -> mutableState.update { it.copy(settingsVisible = false) }
                current.folderView && current.activeFolderId.isNotEmpty() -> {
                    folderJob?.cancel()
                    val parent = current.folders.firstOrNull { it.id == current.activeFolderId }?.parentId.orEmpty()
                    // parentIsRoot is true when the parent is unknown or marked root: a folder
                    // under a root goes to the top, a folder under another folder goes to that
                    // folder.
                    val parentIsRoot = current.folders.firstOrNull { it.id == parent }?.root != false
                    mutableState.update { it.copy(activeFolderId = if (parentIsRoot) "" else parent) }
                }
                else -> onExit()
            }
            QuestScreen.IMAGE -> closeImage()
            QuestScreen.PLAYER -> when {
                current.settingsVisible -> setSettingsVisible(false)
                current.savedMomentsExpanded -> setSavedMomentsExpanded(false)
                else -> stopPlayback()
            }
            QuestScreen.DIAGNOSTICS -> mutableState.update { it.copy(screen = screenBeforeDiagnostics) }
        }
    }

    fun openDiagnostics() {
        val current = mutableState.value
        // Reopening from diagnostics would overwrite the screen to return to.
        if (current.screen == QuestScreen.DIAGNOSTICS) return
        screenBeforeDiagnostics = current.screen
        mutableState.update { it.copy(screen = QuestScreen.DIAGNOSTICS) }
    }

    /** The text to copy: the previous run's crash evidence (if any), then this run's events. */
    fun diagnosticsExport(): String {
        val previous = previousCrashExport().trim()
        val events = diagnostics.exportText()
        // A previous export that is empty after trimming is left out; otherwise a blank line
        // separates the two.
        return if (previous.isEmpty()) events else "$previous\n\n$events"
    }

    /** Ends the controller: a close checkpoint, the playback stopped, logout and disconnect. */
    fun close() {
        if (closed) return
        // Set first so entry points that check it refuse from now on.
        closed = true
        val playback = mutableState.value.activePlayback
        // positionJob is not in the list; releasePlayer cancels it.
        listOf(discoveryJob, authJob, pairingJob, folderJob, imageJob, previewJob, playbackJob, heartbeatJob, recoveryJob, controlsHideJob, unlockJob)
            .forEach { it?.cancel() }
        recoveryGate.invalidate()
        pinResume.clear()
        // Paused with its listener removed now; released after the close checkpoint.
        player?.let { exo ->
            playerEvents?.let(exo::removeListener)
            exo.pause()
        }
        scope.launch {
            closeCheckpoint()
            releasePlayer()
            closeSession(playback)
            diagnostics.record("QuestController", "Closed")
        }.invokeOnCompletion {
            // invokeOnCompletion runs even when the coroutine fails or is cancelled, releasing a
            // player still held and cancelling the scope, which ends every remaining job.
            releasePlayer()
            scope.cancel()
        }
    }

    private inner class PlayerEvents(private val generation: Long) : Player.Listener {
        /**
         * Every callback of a replaced player reads false here and is ignored.
         */
        private val current: Boolean get() = geometryGate.isCurrent(generation)

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (!current) return
            val exo = player ?: return
            mutableState.update { it.copy(playing = isPlaying) }
            // Playing restarts the hide timer; a deliberate pause (READY with playWhenReady false)
            // shows the controls in AUTOMATIC mode and checkpoints, while a buffering stall does
            // neither.
            if (isPlaying) {
                scheduleControlsHide()
            } else if (exo.playbackState == Player.STATE_READY && !exo.playWhenReady) {
                if (bControlMode == QuestBControlMode.AUTOMATIC) setControlsVisible(true)
                scope.launch { pauseCheckpoint() }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (!current) return
            when (playbackState) {
                Player.STATE_READY -> {
                    mutableState.update { it.copy(busy = false) }
                    // Cleared at once so the notice appears once per recovery.
                    if (awaitingRecoveryResume) {
                        awaitingRecoveryResume = false
                        val playback = mutableState.value.activePlayback ?: return
                        mutableState.update {
                            it.copy(
                                playbackRecovery = PlaybackRecoveryView(PlaybackRecoveryPhase.RESUMED, message = "Playback resumed."),
                                message = "Playback resumed.",
                            )
                        }
                        scope.launch { resumeRecoveredPlayback(playback) }
                    }
                }
                Player.STATE_ENDED -> {
                    // The bar is pinned to the end.
                    mutableState.update { it.copy(playing = false, positionMs = it.durationMs) }
                    controlsHideJob?.cancel()
                    setControlsVisible(true)
                    scope.launch { completePlaybackCheckpoint() }
                }
                else -> Unit
            }
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // Only seeks count, whether from the user or from A-B and skip-scene jumps; the ticker
            // covers other position changes.
            if (!current || reason != Player.DISCONTINUITY_REASON_SEEK) return
            mutableState.update { it.copy(positionMs = newPosition.positionMs) }
            scope.launch { seekCheckpoint() }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (current) onPlaybackFailure(error)
        }

        override fun onTracksChanged(tracks: Tracks) {
            if (!current) return
            // The first selected video group and its first selected track give the format.
            val video = tracks.groups.firstOrNull { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
            val format = video?.let { group -> (0 until group.length).firstOrNull(group::isTrackSelected)?.let(group::getTrackFormat) }
            // acceptsTrack decides whether a size taken from the track may change the screen for
            // this generation.
            if (format != null && format.width > 0 && format.height > 0 && geometryGate.acceptsTrack(generation)) {
                // Rotation and pixel aspect are included in the aspect.
                applyVideoAspect(questDisplayAspectRatio(format.width, format.height, format.rotationDegrees, format.pixelWidthHeightRatio))
            }
            // Subtitle selection is applied again on every track change.
            applySubtitleSelection()
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Zero sizes and sizes the gate refuses are ignored; rotation is passed as 0.
            if (videoSize.width <= 0 || videoSize.height <= 0 || !geometryGate.acceptsRendered(generation)) return
            applyVideoAspect(questDisplayAspectRatio(videoSize.width, videoSize.height, 0, videoSize.pixelWidthHeightRatio))
        }

        override fun onRenderedFirstFrame() {
            if (current) diagnostics.recordRenderedFrame(player?.currentPosition ?: 0L)
        }

        override fun onCues(cueGroup: CueGroup) {
            // Cues without text are dropped and the rest joined by newlines; an empty group clears
            // the text.
            if (current) mutableSubtitleText.value = cueGroup.cues.mapNotNull { it.text?.toString() }.joinToString("\n")
        }
    }

    private companion object {
        /**
         * Items per catalogue page.
         */
        const val CATALOGUE_PAGE_SIZE = 60
        const val HEARTBEAT_INTERVAL_MS = 15_000L
        const val POSITION_TICK_MS = 250L
        const val CONTROLS_HIDE_DELAY_MS = 3_500L
        const val PREVIEW_FRAME_INTERVAL_MS = 700L
        /**
         * The list's length is the number of recovery attempts.
         */
        val RECOVERY_DELAYS_MS = listOf(1_000L, 2_000L, 4_000L)
        /**
         * The screens that quick resume may lock.
         */
        val SIGNED_IN_SCREENS = setOf(QuestScreen.LIBRARY, QuestScreen.IMAGE, QuestScreen.PLAYER, QuestScreen.DIAGNOSTICS)
    }
}
