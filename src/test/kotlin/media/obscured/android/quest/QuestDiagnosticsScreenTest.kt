/*
 * Checks the diagnostics screen from one crash to the clipboard. A failure is recorded through
 * QuestCrashEvidence before the activity starts. The test then waits for the identity header, the
 * carried-over failure and the startup event on screen. Last, it presses the copy button and reads
 * back the text that landed on the system clipboard through ClipboardManager.
 */
package media.obscured.android.quest

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The events with the identity header, the previous run's crash evidence, copy to the clipboard. */
@RunWith(RobolectricTestRunner::class)
@Config(application = QuestApplication::class, qualifiers = "w1280dp-h800dp-land")
class QuestDiagnosticsScreenTest {
    /**
     * Not annotated as a rule itself: it runs only as the inner link of the chain below, so
     * QuestFreshData wraps the activity's launch.
     */
    val rule = createAndroidComposeRule<QuestPanelActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(QuestFreshData).around(rule)

    @Test
    fun theEventsAndThePreviousRunAreShownUnderTheIdentityAndCopied() {
        // A previous process crashed; the next start carries its evidence over.
        QuestCrashEvidence(questApp).run {
            begin()
            captureManagedException(IllegalStateException(), QuestCrashContext("0.38.1-poc42a", "73206d4cec1f0db3e9012338de3407599b6a818a"), emptyList())
            // The second begin stands for the next start, coming after the captured exception.
            begin()
        }
        rule.awaitText("Choose a server to continue.", timeoutMs = 60_000)
        rule.click("Diagnostics")
        // The header shows the second crash-context value cut to its first twelve characters.
        rule.awaitText("Client: 0.38.1-poc42a · 73206d4cec1f")
        rule.awaitText("Server: Not connected")
        rule.awaitText("Previous process: IllegalStateException", substring = true)
        rule.awaitText("QuestStartup · ApplicationCreated")
        rule.click("Copy diagnostics")
        rule.awaitText("Diagnostics copied to the clipboard.")
        val clipboard = questApp.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The double-bang throws here if the copy button put nothing on the clipboard.
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.startsWith("Obscured Media client=0.38.1-poc42a"))
        assertTrue(copied, "Previous process: IllegalStateException" in copied)
        // The copied text joins the event's parts with a slash where the screen uses a middle dot.
        assertTrue(copied, "QuestStartup/ApplicationCreated" in copied)
    }
}
