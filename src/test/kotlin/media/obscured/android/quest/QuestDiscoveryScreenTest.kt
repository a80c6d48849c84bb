/*
 * Drives the first screen against the LanServer test server, covering four things: listing and
 * re-searching, a typed address, the remembered choice and a changed server key. Each test gets
 * fresh app data through the rule chain, so a remembered server or pin never leaks between tests.
 * Lines are matched by address, port and a source word after the separator. Long timeouts cover
 * the network search on each fresh start.
 */
package media.obscured.android.quest

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.core.content.edit
import media.obscured.android.testing.LanServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The headset's first screen: servers found, a manual address, the choice remembered, a changed identity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = QuestApplication::class, qualifiers = "w1280dp-h800dp-land")
class QuestDiscoveryScreenTest {
    val rule = createAndroidComposeRule<QuestPanelActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(QuestFreshData).around(rule)

    @Test
    fun theFoundServerIsListedAndTheSearchCanBeRetried() {
        rule.awaitText(LanServer.name, timeoutMs = 60_000)
        rule.awaitText("Choose a server to continue.")
        // Matched as a substring, so only the address, port and separator are checked and the rest
        // of the line may vary.
        rule.awaitText("${LanServer.address}:${LanServer.port} · ", substring = true)
        rule.click("Search again")
        rule.awaitText("Choose a server to continue.", timeoutMs = 60_000)
        rule.awaitText(LanServer.name)
    }

    @Test
    fun aManualAddressIsVerifiedAndAPublicOneRefused() {
        rule.awaitText("Choose a server to continue.", timeoutMs = 60_000)
        // A public address is refused with the private-network message before any probe result is
        // shown.
        rule.enter("Server address (IPv4, optional :port)", "8.8.8.8")
        rule.click("Verify")
        rule.awaitText("Use a server on this phone's private local network.")
        rule.enter("Server address (IPv4, optional :port)", "${LanServer.address}:${LanServer.port}")
        rule.click("Verify")
        // A verified typed address is listed with the source word "manual".
        rule.awaitText("${LanServer.address}:${LanServer.port} · manual · ", substring = true)
    }

    @Test
    fun theChosenServerIsRememberedUntilForgotten() {
        rule.chooseServer()
        rule.click("Choose another server")
        rule.click("Search again")
        // The remembered server is probed and chosen without a tap.
        rule.awaitText("Sign in to ${LanServer.name}", timeoutMs = 60_000)
        // Forgetting clears the remembered choice, so the next search ends on the chooser again.
        rule.click("Forget this server")
        rule.awaitText("Choose a server to continue.", timeoutMs = 60_000)
        // Once forgotten, the server comes back through the normal search, tagged
        // directed-broadcast.
        rule.awaitText("${LanServer.address}:${LanServer.port} · directed-broadcast", substring = true)
    }

    @Test
    fun aChangedServerIdentityLeadsToTheTrustScreen() {
        rule.chooseServer()
        rule.click("Choose another server")
        // The server now presents another key than the one remembered for it.
        questApp.getSharedPreferences("connection_hints", Context.MODE_PRIVATE).edit(commit = true) {
            // The pin keeps the "sha256/" prefix and a 44-character base64 body, so only its value
            // differs from the server's key.
            putString("spki_pin", "sha256/" + "A".repeat(43) + "=")
        }
        rule.click("Search again")
        rule.awaitText("Server identity changed", timeoutMs = 60_000)
        rule.click("Forget saved identity")
        rule.awaitText(LanServer.name, timeoutMs = 60_000)
        // The trust screen must leave once the saved identity is dropped and the server is found
        // anew.
        rule.awaitGone("Server identity changed")
    }
}
