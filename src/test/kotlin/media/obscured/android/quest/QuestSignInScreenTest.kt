package media.obscured.android.quest

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.lifecycle.Lifecycle
import java.security.Security
import java.time.Duration
import media.obscured.android.testing.AndroidKeyStoreStandIn
import media.obscured.android.testing.LanServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The password typed on the headset keyboard, pairing, and the PIN lock. */
@RunWith(RobolectricTestRunner::class)
@Config(application = QuestApplication::class, qualifiers = "w1280dp-h800dp-land")
class QuestSignInScreenTest {
    val rule = createAndroidComposeRule<QuestPanelActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(QuestFreshData).around(rule)

    // The paired credential is sealed with a Keystore key.
    @Before
    fun installKeystore() {
        // Installed before the activity's first use of the Keystore, because the rule chain
        // launches it only after the @Before methods.
        Security.addProvider(AndroidKeyStoreStandIn())
    }

    @After
    fun removeKeystore() = Security.removeProvider("AndroidKeyStore")

    @Test
    fun aWrongPasswordGivesItsMessageAndTheRightOneTypedOnTheKeyboardSignsIn() {
        rule.chooseServer()
        // Each character is typed on the on-screen keyboard, and Done submits it.
        rule.typeOnKeyboard("Server password", "nope")
        rule.key("Done")
        rule.awaitText("The password is not correct.")
        rule.typeOnKeyboard("Server password", LanServer.password)
        rule.key("Done")
        rule.awaitText("test-pattern")
    }

    @Test
    fun anApprovedDeviceCodeSignsInAndTheNextLaunchReconnectsWithoutAPassword() {
        rule.chooseServer()
        rule.click("Pair this headset")
        rule.await("the device code") { rule.onAllNodesWithTag("Pairing code").fetchSemanticsNodes().isNotEmpty() }
        // single() fails the test unless exactly one tagged node carrying exactly one text is
        // present.
        val code = rule.onAllNodesWithTag("Pairing code").fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        // The server approves the code, which lets the waiting headset finish signing in.
        LanServer.answerPairing(code)
        rule.awaitText("test-pattern")

        // Recreating the activity stands in for a new launch; no password is entered afterwards.
        rule.activityRule.scenario.recreate()
        rule.await("the trusted reconnect", timeoutMs = 60_000) {
            questApp.questDiagnostics.events.value.any { it.name == "TrustedReconnect" }
        }
        rule.awaitText("test-pattern")
    }

    @Test
    fun quickResumeLocksOnLeavingAndOnlyTheRightPinUnlocks() {
        rule.signIn()
        rule.click("Settings")
        // A four-digit PIN, inside the 4-8 digit range the field asks for.
        rule.enter("New PIN (4-8 digits)", "2468")
        rule.click("Turn on quick resume")
        rule.awaitText("Turn off quick resume")
        rule.click("Close settings")

        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Dropping to CREATED and back to RESUMED plays leaving and returning, which brings up the
        // lock.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.awaitText("Locked")
        rule.enter("PIN", "1111")
        rule.click("Unlock")
        rule.awaitText("That PIN is not correct.")
        // A wrong PIN locks out further tries for a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The clock was idled past the lockout, so this try is accepted.
        rule.enter("PIN", "2468")
        rule.click("Unlock")
        rule.awaitGone("Locked")
        rule.awaitText("test-pattern")
    }
}
