package media.obscured.android.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.edit
import media.obscured.android.MainActivity
import media.obscured.android.testing.LanServer
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Find servers, a manual address, choose a server; the choice remembered, and the trust step on a changed identity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ConnectionScreenTest {
    /**
     * This is not annotated as a rule; it takes effect only as the inner link of the chain below.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(FreshViewModelFactory).around(rule)

    @Test
    fun theDiscoveredServerIsChosenAndRememberedForTheNextSearch() {
        rule.chooseDiscoveredServer()
        rule.click("Choose another server")
        // This search starts after a server was chosen once, so the remembered one is there to
        // probe.
        rule.click("Search again")
        // The remembered server is probed first and chosen without a tap.
        rule.waitFor(30_000) { rule.onAllNodes(hasText("Sign in")).fetchSemanticsNodes().isNotEmpty() }
        // Shows the env file's server address and port joined by a colon.
        rule.waitForText("${LanServer.address}:${LanServer.port}")
    }

    @Test
    fun aManualAddressIsVerifiedAndAPublicOneRefused() {
        rule.waitForText(LanServer.name, 40_000)
        val field = rule.onNode(hasSetTextAction())
        // A public address, outside any private local range, so Verify must refuse it.
        field.performTextInput("8.8.8.8")
        rule.click("Verify")
        rule.waitForText("Use a server on this phone's private local network.")
        // Replacement rather than input, since input would add to the refused address still in the
        // field.
        field.performTextReplacement("${LanServer.address}:${LanServer.port}")
        rule.click("Verify")
        // Substring match: only part of the confirmation message is known here.
        rule.waitForText("manual address", substring = true)
    }

    @Test
    fun aChangedServerIdentityLeadsToTheTrustStep() {
        rule.chooseDiscoveredServer()
        rule.click("Choose another server")
        // The server presents another key than the one remembered for it.
        rule.activity.getSharedPreferences("connection_hints", Context.MODE_PRIVATE).edit {
            putString("spki_pin", "sha256/" + "A".repeat(43) + "=")
        }
        rule.click("Search again")
        rule.waitForText("Server identity changed", 30_000)
        // Forgetting the saved pin lets discovery list the server again, and the two waits below
        // check that the warning clears.
        rule.click("Forget saved identity")
        rule.waitForText(LanServer.name, 40_000)
        rule.waitUntilGone("Server identity changed")
    }
}
