package media.obscured.android.quest

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import media.obscured.android.data.PlaybackUpdate
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A video played with its controls, subtitles, resume and recovery, and saved moments. */
@RunWith(RobolectricTestRunner::class)
@Config(application = QuestApplication::class, qualifiers = "w1280dp-h800dp-land")
class QuestPlayerScreenTest {
    val rule = createAndroidComposeRule<QuestPanelActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(QuestFreshData).around(rule)

    @Before
    fun decoders() = registerSampleDecoders()

    private fun pauses() = questApp.questDiagnostics.events.value.count { it.name == "Checkpoint" && it.details["reason"] == "pause" }

    /**
     * Pause pressed while the clip plays (it shows Play again while it buffers), until the pause is
     * checkpointed. The test clock moves a frame a step: left to advance on its own until the
     * playing screen is idle, it would run the short clip to its end.
     */
    private fun pause() {
        val before = pauses()
        rule.mainClock.autoAdvance = false
        try {
            rule.await("the pause", stepMs = 10) {
                rule.mainClock.advanceTimeByFrame()
                if (rule.shows("Pause")) runCatching { rule.click("Pause") }
                pauses() > before
            }
        } finally {
            rule.mainClock.autoAdvance = true
        }
    }

    /** The 1.5 s sample clip, started and paused at once. */
    private fun playAndPause() {
        rule.signIn()
        // Earlier tests share the server: a completed checkpoint clears the clip's resume position.
        val clip = rule.controller.state.value.media.first { it.name.startsWith("test-pattern") }
        runBlocking {
            val repository = rule.controller.repository
            val history = repository.beginPlaybackHistory(clip.id, startFromBeginning = true)
            repository.checkpointPlayback(
                clip.id,
                PlaybackUpdate(history.sessionId, history.revision + 1, 0, history.durationMs, completed = true, reason = "completed"),
            )
        }
        rule.click("test-pattern")
        pause()
    }

    @Test
    fun aVideoPlaysPausesAndEndsWithItsCheckpointsAndStops() {
        playAndPause()
        rule.click("Play")
        rule.await("the completed checkpoint") { recorded("Checkpoint", "reason" to "completed") }
        // The library's item takes the completed state at once.
        assertTrue(rule.controller.state.value.media.first { it.name.startsWith("test-pattern") }.completed)
        rule.click("Stop")
        rule.await("the session stopped") { recorded("Stopped") }
    }

    @Test
    fun theDefaultSubtitleIsShownAndCanBeTurnedOffAndChosenAgain() {
        playAndPause()
        rule.click("Back 10 s")
        // "Auto" takes the session's default track.
        rule.awaitText("Stand-in subtitle one")
        rule.click("Off")
        rule.awaitGone("Stand-in subtitle", substring = true)
        rule.click("Default")
        rule.click("Back 10 s")
        rule.awaitText("Stand-in subtitle one")
    }

    @Test
    fun aPausedVideoResumesWhereItStoppedAndALostSessionIsReconnected() {
        playAndPause()
        rule.click("Stop")
        rule.awaitText("resume at", substring = true)
        // The card shows the checkpoint before the library has finished loading anew.
        rule.await("the library loaded") { recorded("Stopped") && !rule.controller.state.value.busy }
        rule.click("test-pattern")
        rule.await("the resumed start") {
            questApp.questDiagnostics.events.value.any { it.name == "Started" && (it.details["positionMs"]?.toLong() ?: 0L) > 0L }
        }
        pause()
        // The server loses the session; the next read of the stream fails and is recovered.
        val playback = checkNotNull(rule.controller.state.value.activePlayback)
        runBlocking { rule.controller.repository.stopPlayback(playback.playbackId) }
        rule.click("Back 10 s")
        rule.click("Play")
        rule.awaitText("The playback session ended on the server.")
        rule.awaitText("Playback resumed.", timeoutMs = 60_000)
    }

    @Test
    fun markersSessionsAndSkipScenesAreAddedRenamedAndDeleted() {
        playAndPause()
        rule.click("Back 10 s")
        rule.click("Saved moments")
        rule.enter("Name", "Opening")
        rule.click("Add marker")
        rule.awaitText("Opening · 0:00")
        rule.enter("Name", "Intro")
        rule.click("Rename marker")
        rule.awaitText("Intro · 0:00")
        rule.click("Delete marker")
        rule.awaitGone("Intro · 0:00")

        // A and a skip scene start here; B and the scene's end a moment later.
        rule.click("Set A")
        rule.click("Start skip scene")
        rule.click("Play")
        rule.await("the clip playing on", stepMs = 10) { rule.controller.state.value.positionMs > 300 }
        pause()
        rule.click("Set B")
        rule.enter("Name", "Loop")
        rule.click("Save session")
        rule.awaitText("Loop · ", substring = true)
        rule.enter("Name", "Credits")
        rule.click("End skip scene")
        rule.awaitText("Credits · 0:00-", substring = true)
        rule.click("Delete session")
        rule.awaitGone("Loop · ", substring = true)
        rule.click("Delete scene")
        rule.awaitGone("Credits · ", substring = true)
    }
}
