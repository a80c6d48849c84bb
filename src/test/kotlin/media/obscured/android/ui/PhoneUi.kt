package media.obscured.android.ui

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.nio.ByteBuffer
import java.time.Duration
import media.obscured.android.MainActivity
import media.obscured.android.testing.LanServer
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** The phone app as its tests drive it: MainActivity in Robolectric against the stand-in server. */
internal typealias PhoneRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Waits (in real time, for the network) until [condition] holds. Robolectric's clock stands still
 * unless moved, so each poll also lets 50 ms of the app's time pass: its delays (heartbeats,
 * retries, the slideshow) and ExoPlayer's playback clock run about five times faster than real.
 */
internal fun PhoneRule.waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

internal fun PhoneRule.waitForText(text: String, timeoutMs: Long = 20_000, substring: Boolean = false) =
    waitFor(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

internal fun PhoneRule.waitUntilGone(text: String, timeoutMs: Long = 20_000, substring: Boolean = false) =
    waitFor(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty() }

internal fun PhoneRule.click(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

/** The activity's own view model (the one `by viewModels()` made). */
internal val PhoneRule.viewModel: AppViewModel
    get() = ViewModelProvider(activity)[AppViewModel::class.java]

internal fun PhoneRule.passwordField(): SecurePasswordEditText {
    fun find(view: View): SecurePasswordEditText? = view as? SecurePasswordEditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return checkNotNull(find(activity.window.decorView)) { "No password field on screen" }
}

/** Typed as the keyboard does: into the secure field's own EditText. */
internal fun PhoneRule.typePassword(value: String) {
    runOnUiThread { passwordField().setText(value) }
    waitForIdle()
}

/** Discovery as a user does it: wait for discovery to list the stand-in server, then tap it. */
internal fun PhoneRule.chooseDiscoveredServer() {
    waitForText(LanServer.name, 40_000)
    onNode(hasText(LanServer.name) and hasClickAction()).performClick()
    waitFor(5_000) { onAllNodes(hasText("Sign in") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
}

/** Sign-in's good path: the server password, then the library's first page. */
internal fun PhoneRule.signIn() {
    chooseDiscoveredServer()
    typePassword(LanServer.password)
    click("Sign in")
    waitForText("test-pattern", 20_000)
}

/**
 * Robolectric's MediaCodec stand-ins for the sample clip (H.264 baseline 160x120 + AAC): decoders
 * that pass the samples through, as the device's codecs would decode them.
 */
internal fun registerSampleDecoders() {
    fun register(name: String, mime: String, video: Boolean) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
        if (video) {
            capabilities.setProfileLevels(
                arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                    level = MediaCodecInfo.CodecProfileLevel.AVCLevel62
                }),
            )
            capabilities.setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build())
        ShadowMediaCodec.addDecoder(
            name,
            ShadowMediaCodec.CodecConfig(100_000, 100_000) { input: ByteBuffer, output: ByteBuffer ->
                val bytes = ByteArray(input.remaining()).also(input::get)
                // Audio output is dropped, so playback follows the player's own clock, which the
                // tests move (see waitFor).
                if (video) output.put(bytes)
            },
        )
    }
    register("sample.video.avc", "video/avc", video = true)
    register("sample.audio.aac", "audio/mp4a-latm", video = false)
    // ExoPlayer keeps the decoders it found in a static cache that outlives a test: without this it
    // would still name the decoders (or none) of the test before.
    MediaCodecUtil.clearDecoderInfoCache()
}

/** The colour of the screen's background, read from a drawn frame at its bottom-left corner. */
internal fun PhoneRule.screenBackground(): Color {
    val frame = onRoot().captureToImage().toPixelMap()
    return frame[2, frame.height - 3]
}

/**
 * Runs outside the activity's rule so that each launch makes its view model for this test's
 * Application: androidx keeps the first AndroidViewModelFactory (and the Application it was made
 * with) in a static field, which outlives a test in Robolectric's reused sandbox, so a later
 * test's AppViewModel would otherwise read the earlier test's preferences.
 */
internal object FreshViewModelFactory : TestRule {
    override fun apply(base: Statement, description: Description) =
        object : Statement() {
            override fun evaluate() {
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                    .apply { isAccessible = true }
                    .set(null, null)
                base.evaluate()
            }
        }
}
