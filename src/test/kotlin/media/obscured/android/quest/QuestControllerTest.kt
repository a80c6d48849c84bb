/*
 * Drives QuestController against LanServer under Robolectric through discovery, sign-in, playback
 * with a checkpoint, back navigation, catalogue paging, PIN quick resume with its lockout, and
 * recovery after a session expires before playback. Each test calls a controller method and then
 * await or awaitState. Those helpers advance the main looper's clock in small steps until
 * QuestUiState matches, or fail after a minute of real time. exits counts calls to the exit
 * callback that each controller is given.
 */
package media.obscured.android.quest

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import java.security.Security
import java.time.Duration
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import media.obscured.android.data.DiagnosticsStore
import media.obscured.android.data.PlaybackFailureCategory
import media.obscured.android.data.PlaybackRecoveryPhase
import media.obscured.android.data.ServerEndpoint
import media.obscured.android.testing.AndroidKeyStoreStandIn
import media.obscured.android.testing.LanServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The headset controller against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class QuestControllerTest {
    /**
     * Shared by every controller a test builds. Only the back-navigation test reads it.
     */
    private var exits = 0

    @Test
    fun discoversSignsInPlaysAndCheckpointsAVideo() {
        registerSampleDecoders()
        val controller = QuestController(RuntimeEnvironment.getApplication(), DiagnosticsStore()) { exits++ }
        controller.start()
        // A second start call still leaves discovery able to find the server.
        controller.start()
        // Matched by LanServer's address, so the server comes from discovery and not from a manual
        // entry.
        val server = controller.await("a discovered server") { s -> s.servers.firstOrNull { it.host == LanServer.address } }
        controller.chooseServer(server)
        controller.awaitState("the password screen") { it.screen == QuestScreen.PASSWORD }
        controller.signIn(LanServer.password)
        val clip = controller.await("the library") { s -> s.media.firstOrNull { it.mimeType == "video/mp4" } }

        controller.play(clip)
        // Waits for at least a second of playback, so the checkpoint taken later has a position
        // past 1 000 ms.
        controller.awaitState("the clip playing") { it.playing && it.positionMs >= 1_000 }
        controller.togglePlayPause()
        controller.awaitState("the pause") { !it.playing }
        controller.navigateBack()
        // Leaving the player saves a checkpoint. The wait ends only when no playback is active and
        // the clip's playbackRevision has risen above its value before play, so the stale entry
        // can't satisfy it.
        val played = controller.await("the checkpointed clip in the library") { s ->
            s.media.firstOrNull { it.id == clip.id }?.takeIf { s.activePlayback == null && it.playbackRevision > clip.playbackRevision }
        }
        assertEquals(QuestScreen.LIBRARY, controller.state.value.screen)
        assertTrue("resume position ${played.resumePositionMs}", played.resumePositionMs >= 1_000)
        controller.close()
        // Runs the main looper once more after close.
        idle()
    }

    @Test
    fun backStepsUpFromEachScreenAndLeavesFromTheFirst() {
        val controller = QuestController(RuntimeEnvironment.getApplication(), DiagnosticsStore()) { exits++ }
        controller.addManualServer("${LanServer.address}:${LanServer.port}")
        val server = controller.await("the verified server") { it.servers.firstOrNull() }
        controller.chooseServer(server)
        assertEquals(QuestScreen.PASSWORD, controller.state.value.screen)
        // Back from the password screen returns to discovery and clears the selected server.
        controller.navigateBack()
        assertEquals(QuestScreen.DISCOVERY, controller.state.value.screen)
        assertEquals(null, controller.state.value.selectedServer)
        signIn(controller, server)

        controller.openDiagnostics()
        controller.navigateBack()
        assertEquals(QuestScreen.LIBRARY, controller.state.value.screen)
        // A non-root folder holding media, so opening it and stepping back changes activeFolderId.
        val folder = controller.state.value.folders.first { !it.root && it.mediaIds.isNotEmpty() }
        controller.openFolder(folder.id)
        controller.navigateBack()
        assertEquals("", controller.state.value.activeFolderId)
        controller.openImage(controller.state.value.media.first { it.isImage })
        controller.awaitState("the image") { it.activeImage != null }
        controller.navigateBack()
        assertEquals(QuestScreen.LIBRARY, controller.state.value.screen)
        // Back from the library after closing the image stays in the app; only the next back calls
        // the exit callback, once.
        assertEquals(0, exits)
        controller.navigateBack()
        assertEquals(1, exits)
    }

    @Test
    fun loadsTheNextPageOnlyNearTheEndOfAnUnfilteredGrid() {
        val controller = signedInController()
        val loaded = controller.state.value.media
        val offset = controller.state.value.catalogueOffset
        // After sign-in every item is loaded, so the offset equals the total. Raising the total to
        // 100 below makes a further page look available.
        assertEquals(controller.state.value.mediaTotal, offset)
        // The server's total has grown since the first page.
        controller.mutableState.update { it.copy(mediaTotal = 100) }
        val query = mutableStateOf("")
        // The grid holds 50 entries, so index 49 is its last. The query state is the fourth
        // argument.
        val loadMore = LibraryLoadMoreLambda(List(50) { loaded.first() }, controller, mutableStateOf(""), query, mutableStateOf(""))

        // Index 38 is 12 from the end of 50, too far to load.
        runBlocking { loadMore(38) }
        query.value = "clip"
        // A non-blank query filters the grid, so even the last index loads nothing.
        runBlocking { loadMore(49) }
        assertFalse(controller.state.value.loadingMore)

        query.value = " "
        // A blank query counts as unfiltered, and index 39, 11 from the end, starts loading.
        runBlocking { loadMore(39) }
        assertTrue(controller.state.value.loadingMore)
        controller.awaitState("the next page") { !it.loadingMore }
        // The server's real total equals what is already loaded, so the page adds nothing and
        // mediaTotal drops back from 100 to the offset.
        assertEquals(offset, controller.state.value.catalogueOffset)
        assertEquals(offset, controller.state.value.mediaTotal)
    }

    @Test
    fun pinUnlocksAfterTheLockoutAndTheFifthFailureAsksForThePassword() {
        val controller = signedInController()
        controller.enableQuickResume("2468")
        controller.onStopped()
        // Stopping the app with a PIN enabled puts the library behind the quick-resume lock.
        assertTrue(controller.state.value.quickResumeLocked)

        controller.unlockWithPin("1111")
        controller.awaitState("the rejection") { it.quickResumeRetryAtMs > 0 && !it.busy }
        // The right PIN during the one-second lockout is neither checked nor counted, so the lock
        // stays.
        controller.unlockWithPin("2468")
        controller.awaitState("the lockout") { !it.busy }
        assertTrue(controller.state.value.quickResumeLocked)
        // Two seconds take the clock past the lockout, so the right PIN then unlocks and the count
        // is reset.
        idle(Duration.ofSeconds(2))
        controller.unlockWithPin("2468")
        controller.awaitState("the unlock") { !it.quickResumeLocked && !it.busy }
        assertEquals(QuestScreen.LIBRARY, controller.state.value.screen)

        controller.onStopped()
        // Five wrong PINs, each after ten seconds so the 1, 2, 4 and 8 second locks have ended.
        // The fifth failure leaves the PIN lock for the password screen.
        repeat(5) {
            idle(Duration.ofSeconds(10))
            controller.unlockWithPin("0000")
            controller.awaitState("attempt ${it + 1}") { !it.busy }
        }
        assertFalse(controller.state.value.quickResumeLocked)
        assertEquals(QuestScreen.PASSWORD, controller.state.value.screen)
    }

    @Test
    fun aSessionThatExpiredBeforePlaybackIsReconnectedAndThePlayerOffersARetry() {
        registerSampleDecoders()
        // Installs a provider named AndroidKeyStore for the pairing path, and removes it in
        // finally whatever the outcome.
        Security.addProvider(AndroidKeyStoreStandIn())
        try {
            val controller = QuestController(RuntimeEnvironment.getApplication(), DiagnosticsStore()) { exits++ }
            controller.addManualServer("${LanServer.address}:${LanServer.port}")
            controller.chooseServer(controller.await("the verified server") { it.servers.firstOrNull() })
            controller.startPairing()
            // LanServer approves the code the controller shows, so this controller never signs in
            // with the password.
            LanServer.answerPairing(controller.await("the device code") { s -> s.pairingCode.takeIf { it.isNotEmpty() } })
            val clip = controller.await("the library") { s -> s.media.firstOrNull { it.mimeType == "video/mp4" } }

            // The session ends right before play, so playback starts on an expired session.
            controller.repository.expireSessionImmediately()
            controller.play(clip)
            // Playback fails on the player screen with PLAYBACK_SESSION_EXPIRED. The next wait
            // confirms that a SessionRecovered diagnostics event was recorded.
            val failed = controller.awaitState("the failure after the trusted reconnect") { it.playbackRecovery.phase == PlaybackRecoveryPhase.FAILED }
            assertEquals(QuestScreen.PLAYER, failed.screen)
            assertEquals(PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED, failed.playbackRecovery.category)
            controller.await("the trusted reconnect") { controller.diagnostics.events.value.firstOrNull { it.name == "SessionRecovered" } }
            // After the recovered session, retrying plays the same clip.
            controller.retryPlayback()
            controller.awaitState("the retried clip playing") { it.playing }
            controller.close()
            idle()
        } finally {
            Security.removeProvider("AndroidKeyStore")
        }
    }

    private fun signedInController(): QuestController {
        val controller = QuestController(RuntimeEnvironment.getApplication(), DiagnosticsStore()) { exits++ }
        controller.addManualServer("${LanServer.address}:${LanServer.port}")
        signIn(controller, controller.await("the verified server") { it.servers.firstOrNull() })
        return controller
    }

    private fun signIn(controller: QuestController, server: ServerEndpoint) {
        controller.chooseServer(server)
        controller.signIn(LanServer.password)
        // Returns only on the library screen, not busy and with folders loaded, so callers start
        // from a full library.
        controller.awaitState("the library") { it.screen == QuestScreen.LIBRARY && !it.busy && it.folders.isNotEmpty() }
    }

    /** Runs the main looper (and its clock) until [pick] finds something, as the app's main thread would. */
    private fun <T> QuestController.await(what: String, timeoutMs: Long = 60_000, pick: (QuestUiState) -> T?): T {
        // The deadline is in real time, because the looper clock is advanced separately by idle.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < deadline) {
            // Each pass moves the main looper's clock 20 ms and then sleeps 10 ms of real time, so
            // work off the main thread has time to finish and post back.
            idle(Duration.ofMillis(20))
            pick(state.value)?.let { return it }
            Thread.sleep(10)
        }
        val s = state.value
        // On timeout, the last 40 Playback diagnostics events go into the failure message next to
        // the key state fields.
        val events = diagnostics.events.value.filter { it.category == "Playback" }.takeLast(40).joinToString("\n") { "${it.category}/${it.name} ${it.details}" }
        fail("Timed out waiting for $what: screen=${s.screen} busy=${s.busy} playing=${s.playing} positionMs=${s.positionMs} " +
            "recovery=${s.playbackRecovery} message='${s.message}' error='${s.error}'\n$events")
        // fail always throws, and this line only gives the function a value of type T.
        error("unreachable")
    }

    private fun QuestController.awaitState(what: String, predicate: (QuestUiState) -> Boolean): QuestUiState =
        await(what) { s -> s.takeIf(predicate) }

    private fun idle(duration: Duration = Duration.ofMillis(100)) {
        // Runs the tasks due within the duration while advancing the looper's clock by it.
        shadowOf(Looper.getMainLooper()).idleFor(duration)
    }
}
