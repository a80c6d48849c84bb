/*
 * Plays the test-pattern video through the signed-in activity and judges each scenario by the view
 * model: its state (playing, screen, active playback) and the diagnostics events recorded in its
 * store. Sample decoders are registered before each test so the player can decode the clip.
 * Scenarios cover natural completion with subtitles, a session the server dropped, an expired
 * sign-in during a recovery started by hand, and backgrounding, full screen and network loss.
 */
package media.obscured.android.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import media.obscured.android.MainActivity
import media.obscured.android.data.PlaybackFailureCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** A video with subtitles, heartbeats, checkpoints, recovery and completion; backgrounding, network loss, full screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class PlayerScreenTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(FreshViewModelFactory).around(rule)

    @Before
    fun decoders() = registerSampleDecoders()

    private val state get() = rule.viewModel.state.value

    /**
     * True if any recorded event has the name and, when a detail pair is given, a details entry
     * for its key equal to its value.
     */
    private fun recorded(name: String, detail: Pair<String, String>? = null) =
        rule.viewModel.diagnosticsStore.events.value.any { it.name == name && (detail == null || it.details[detail.first] == detail.second) }

    private fun startVideo() {
        rule.signIn()
        rule.click("test-pattern")
        rule.waitFor(30_000) { state.playing }
    }

    @Test
    fun aVideoPlaysWithItsSubtitlesToTheEnd() {
        startVideo()
        rule.waitForText("Stand-in subtitle one", 20_000)
        // Natural completion: the completed checkpoint, the session stopped, back to the library.
        rule.waitFor(60_000) { state.screen == AppScreen.LIBRARY }
        assertTrue(recorded("Checkpoint", "reason" to "completed"))
        assertTrue(recorded("Stopped", "reason" to "natural_completion"))
    }

    @Test
    fun aSessionTheServerLostIsRecreatedAfterAHeartbeat() {
        startVideo()
        rule.click("Pause")
        val lost = state.activePlayback!!
        // The server forgets the session (as after its restart); the next heartbeat finds out.
        runBlocking { rule.viewModel.repository.stopPlayback(lost.playbackId) }
        rule.waitFor(30_000) { recorded("ReconnectPrepared", "playbackSessionRecreated" to "true") }
    }

    @Test
    fun anExpiredSignInDuringRecoveryAsksForThePasswordAgain() {
        startVideo()
        rule.click("Pause")
        val active = state.activePlayback!!
        // Recovery is started on the UI thread in viewModelScope, whose dispatcher is the main
        // one, after the sign-in is expired so that recovery meets the expiry.
        rule.viewModel.repository.expireSessionImmediately()
        rule.runOnUiThread {
            val viewModel = rule.viewModel
            viewModel.viewModelScope.launch {
                viewModel.runPlaybackRecovery(
                    PlaybackFailureCategory.RECOVERABLE_NETWORK_INTERRUPTION, 1, active, 0L,
                    viewModel.playbackRecoveryGate.invalidate(), linearOnly = false, recoveryMessage = "",
                )
            }
        }
        rule.waitForText("Your session expired. Sign in again to continue.", 20_000)
        assertEquals(AppScreen.LOGIN, state.screen)
    }

    @Test
    fun backgroundingPausesNetworkLossIsToldAndFullScreenIsImmersive() {
        startVideo()
        // Going to CREATED and back stops and restarts the activity; playback must end paused
        // while the screen stays on the player.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitFor(5_000) { !state.playing }
        assertEquals(AppScreen.PLAYER, state.screen)

        rule.click("Full screen")
        rule.waitForIdle()
        val insets = ViewCompat.getRootWindowInsets(rule.activity.window.decorView)
        assertFalse(insets!!.isVisible(WindowInsetsCompat.Type.statusBars()))
        rule.click("Exit full screen")
        rule.waitForText("Back")

        val connectivity = rule.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork
        shadowOf(connectivity).apply {
            // Network loss is simulated by clearing the active network info and calling onLost
            // with the previously active network on every registered callback.
            setActiveNetworkInfo(null)
            networkCallbacks.forEach { it.onLost(network!!) }
        }
        // Matched as a substring, so longer text containing these words also counts.
        rule.waitForText("The local network connection was lost", substring = true)
    }
}
