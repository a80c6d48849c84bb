package media.obscured.android.quest

import android.content.Context
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.nio.ByteBuffer
import java.time.Duration
import media.obscured.android.testing.LanServer
import media.obscured.android.testing.semanticsTexts
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The headset's plain 2D panel as its tests drive it: QuestPanelActivity in Robolectric against the stand-in server. */
internal typealias QuestRule = AndroidComposeTestRule<ActivityScenarioRule<QuestPanelActivity>, QuestPanelActivity>

internal val questApp: QuestApplication get() = RuntimeEnvironment.getApplication() as QuestApplication

/**
 * Runs the main looper and its clock (the app's timers, polls and the player all run on it, as on
 * the headset's main thread) until [done], checking between steps of [stepMs].
 */
internal fun QuestRule.await(what: String, timeoutMs: Long = 30_000, stepMs: Long = 50, done: () -> Boolean) {
    val deadline = System.nanoTime() + timeoutMs * 1_000_000
    while (true) {
        waitForIdle()
        if (done()) return
        check(System.nanoTime() < deadline) { "Timed out waiting for $what; the screen shows: ${screenText()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(5)
    }
}

internal fun QuestRule.shows(text: String, substring: Boolean = false): Boolean =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

internal fun QuestRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    await("\"$text\"", timeoutMs) { shows(text, substring) }

internal fun QuestRule.awaitGone(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
    await("\"$text\" to go", timeoutMs) { !shows(text, substring) }

/** Taps the first control labelled [text], scrolled into view first when it sits in a scrolling list. */
internal fun QuestRule.click(text: String, substring: Boolean = false) {
    val matcher = hasText(text, substring = substring) and hasClickAction()
    runCatching { onAllNodes(matcher).onFirst().performScrollTo() }
    // Found again: the scroll may have laid the control out anew.
    onAllNodes(matcher).onFirst().performClick()
    waitForIdle()
}

/** Every text on screen, in order, for failure messages and the start command. */
internal fun QuestRule.screenText(): String =
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = false)
        .flatMap(::semanticsTexts).joinToString(" | ")

/** The EditText of the field labelled [label] (the password field's is "Server password"). */
internal fun QuestRule.field(label: String): EditText {
    fun find(view: View): EditText? = (view as? EditText)?.takeIf { it.contentDescription == label }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return checkNotNull(find(activity.window.decorView)) { "No field \"$label\" on screen: ${screenText()}" }
}

/** Puts [text] into a field as its text watcher sees typing. */
internal fun QuestRule.enter(label: String, text: String) {
    runOnUiThread { field(label).setText(text) }
    waitForIdle()
}

/** Taps the field, then types [text] key by key on the headset keyboard. */
internal fun QuestRule.typeOnKeyboard(label: String, text: String) {
    runOnUiThread { field(label).performClick() }
    waitForIdle()
    for (c in text) {
        when {
            c == ' ' -> key("Space")
            c.isLetter() && c.isUpperCase() -> {
                key("Shift")
                key(c.toString())
            }
            c.isLetterOrDigit() -> key(c.toString())
            else -> {
                key("?123")
                key(c.toString())
                key("ABC")
            }
        }
    }
}

internal fun QuestRule.key(label: String) {
    onNodeWithTag("QuestKey $label").performClick()
    waitForIdle()
}

/** Discovery's good path: the stand-in server found by discovery, then chosen. */
internal fun QuestRule.chooseServer() {
    awaitText(LanServer.name, timeoutMs = 60_000)
    click(LanServer.name)
    awaitText("Pair this headset")
}

/** Sign-in's good path: the password, then the library's first page. */
internal fun QuestRule.signIn() {
    chooseServer()
    enter("Server password", LanServer.password)
    click("Sign in")
    awaitText("test-pattern")
}

/**
 * Runs outside the activity's rule: a launch starts with no saved preferences (no remembered
 * server, no paired credential), whatever an earlier test in this Robolectric process left in the
 * framework's preference cache.
 */
internal object QuestFreshData : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val app = RuntimeEnvironment.getApplication()
            val saved = java.io.File(app.dataDir, "shared_prefs").listFiles().orEmpty().map { it.nameWithoutExtension }
            (saved + listOf("connection_hints", "trusted_device_credentials", "quest_crash_evidence_v1")).toSet()
                .forEach { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
            base.evaluate()
        }
    }
}

/** The panel's own controller (the standalone panel makes one itself), for the few steps a test plays as the server or the network. */
internal val QuestRule.controller: QuestController get() = activity.controller

/** The controller the panel's UI runs on. */
internal val QuestPanelActivity.controller: QuestController
    get() = QuestPanelActivity::class.java.getDeclaredField("controller\$delegate")
        .apply { isAccessible = true }
        .let { (it.get(this) as Lazy<*>).value as QuestController }

internal fun recorded(name: String, detail: Pair<String, String>? = null): Boolean =
    questApp.questDiagnostics.events.value.any { it.name == name && (detail == null || it.details[detail.first] == detail.second) }

/** Decoders for the sample clip (H.264, AAC) as Robolectric codecs: video passes through, audio becomes 16-bit PCM silence. */
internal fun registerSampleDecoders() {
    val avc = arrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
        .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel52 } }
    val aac = listOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AACObjectLC; level = 0 })
    for ((mime, levels) in listOf(MediaFormat.MIMETYPE_VIDEO_AVC to avc, MediaFormat.MIMETYPE_AUDIO_AAC to aac)) {
        val name = "obscured.quest.${mime.substringAfter('/')}.decoder"
        val video = mime == MediaFormat.MIMETYPE_VIDEO_AVC
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(false)
            .setProfileLevels(levels.toTypedArray())
        if (video) capabilities.setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities.build()).build(),
        )
        ShadowMediaCodec.addDecoder(
            name,
            ShadowMediaCodec.CodecConfig(256_000, 256_000) { input: ByteBuffer, output: ByteBuffer ->
                if (video) output.put(input) else output.put(ByteArray(minOf(4_096, output.remaining())))
                input.position(input.limit())
            },
        )
    }
    // ExoPlayer keeps the decoders it found in a static cache that outlives a test: without this it
    // would still name the decoders (or none) of the test before.
    MediaCodecUtil.clearDecoderInfoCache()
}
