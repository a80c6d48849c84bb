package media.obscured.android.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import media.obscured.android.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The diagnostics screen with its identity header, and copy; the theme preference there. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class DiagnosticsScreenTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(FreshViewModelFactory).around(rule)

    @Test
    fun diagnosticsShowTheReleaseIdentityAndCopyTheEvents() {
        rule.chooseDiscoveredServer()
        rule.click("Diagnostics")
        // The expected strings are fixed, so they must change whenever the client's version or
        // build does.
        rule.waitForText("Client: 0.38.1-poc42a · 73206d4cec1f")
        rule.waitForText("Release identity mismatch — client 0.38.1-poc42a; server 0.1.0-standin")
        rule.click("Copy diagnostics")
        rule.waitForText("Diagnostics copied to the clipboard.")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Throws if nothing was copied; the copied text is passed as the assertion message, so a
        // failure shows it.
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.startsWith("Obscured Media client=0.38.1-poc42a"))
        assertTrue(copied, "Connection/Selected" in copied)
        rule.click("Back")
        // Back leads to sign-in, checked through the view model's screen rather than a visible
        // text.
        rule.waitFor(5_000) { rule.viewModel.state.value.screen == AppScreen.LOGIN }
    }

    @Test
    fun theThemePreferenceIsAppliedAndKept() {
        // No server is chosen first, so Diagnostics is reached straight from the start screen.
        rule.click("Diagnostics")
        rule.click("Light")
        rule.waitForIdle()
        assertEquals(LightColors.background, rule.screenBackground())
        // Recreation builds a new activity, so finding the same colour afterwards shows the choice
        // outlives it.
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals(LightColors.background, rule.screenBackground())
        rule.click("Dark")
        rule.waitForIdle()
        assertEquals(DarkColors.background, rule.screenBackground())
    }

    @Test
    fun theReleaseIdentityStatusFollowsVersionThenBuild() {
        // Only the server's version and build vary; the client side stays 1.0 with build
        // abcdef1234.
        fun status(serverVersion: String?, serverBuild: String?) =
            DiagnosticsIdentity("1.0", "abcdef1234", serverVersion, serverBuild).status
        // With neither a version nor a build from a server, the status is NOT_CONNECTED.
        assertEquals(ReleaseIdentityStatus.NOT_CONNECTED, status(null, null))
        // A differing version decides the result even when the builds agree.
        assertEquals(ReleaseIdentityStatus.VERSION_MISMATCH, status("2.0", "abcdef1234"))
        // Builds compare without regard to case, so ABCDEF1234 matches abcdef1234.
        assertEquals(ReleaseIdentityStatus.MATCH, status("1.0", "ABCDEF1234"))
        assertEquals(ReleaseIdentityStatus.BUILD_MISMATCH, status("1.0", "0123456789"))
        // A build reported as unavailable gives UNVERIFIED rather than a mismatch.
        assertEquals(ReleaseIdentityStatus.UNVERIFIED, status("1.0", "unavailable"))
    }
}
