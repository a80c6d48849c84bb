/*
 * Exercises sign-in through the activity: the server is picked from discovery and passwords go
 * straight into the SecurePasswordEditText. Results are read from on-screen text, the field's
 * transformation method and the view model's state. The last test calls
 * PasswordRevealState.transition directly, checking that only PRESS leaves the password revealed.
 */
package media.obscured.android.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import media.obscured.android.MainActivity
import media.obscured.android.testing.LanServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Sign in with the secure password field. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class LoginScreenTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(FreshViewModelFactory).around(rule)

    @Test
    fun aWrongPasswordGivesItsMessageAndTheRightOneOpensTheLibrary() {
        rule.chooseDiscoveredServer()
        // The not- prefix makes this differ from the correct password, whatever that is.
        rule.typePassword("not-${LanServer.password}")
        rule.click("Sign in")
        rule.waitForText("The password is not correct.")
        // The screen is still on login after the error, so this replaces the wrong text in the
        // same field.
        rule.typePassword(LanServer.password)
        rule.click("Sign in")
        rule.waitForText("test-pattern")
    }

    @Test
    fun thePasswordShowsOnlyWhileHeldAndIsClearedOnStop() {
        rule.chooseDiscoveredServer()
        rule.typePassword("secret-words")
        val reveal = rule.onNodeWithContentDescription("Press and hold to reveal server password")
        // Only down is sent, so the press is still held while the next two lines check the
        // revealed state.
        reveal.performTouchInput { down(center) }
        reveal.assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Password visible"))
        // A null transformation method shows the characters as typed; a non-null one, as after the
        // release below, masks them.
        rule.runOnUiThread { assertNull(rule.passwordField().transformationMethod) }
        reveal.performTouchInput { up() }
        reveal.assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Password hidden"))
        rule.runOnUiThread { assertNotNull(rule.passwordField().transformationMethod) }

        // Going to CREATED and back runs onPause and onStop, then onStart and onResume; afterwards
        // both the field and the view model must hold an empty password.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        rule.runOnUiThread { assertEquals("", rule.passwordField().text.toString()) }
        assertEquals("", rule.viewModel.state.value.password)
    }

    @Test
    fun onlyAPressRevealsThePassword() {
        val revealed = PasswordRevealState().transition(PasswordRevealAction.PRESS)
        assertEquals(true, revealed.transition(PasswordRevealAction.PRESS).revealed)
        for (action in listOf(PasswordRevealAction.RELEASE, PasswordRevealAction.CANCEL, PasswordRevealAction.NAVIGATE))
            assertEquals(action.name, false, revealed.transition(action).revealed)
    }
}
