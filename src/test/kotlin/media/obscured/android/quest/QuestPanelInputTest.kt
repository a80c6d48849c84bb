/*
 * Sends raw controller input into the 2D panel activity and checks what the UI does with it. press
 * dispatches a key down and up, and stick dispatches a joystick move. Both run on the UI thread
 * and then wait for Compose to idle, so each assertion sees the handled result. One test scrolls
 * Diagnostics with the stick and backs out with two key presses. The other covers back, a lost
 * network, sign-out and exit.
 */
package media.obscured.android.quest

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import media.obscured.android.testing.LanServer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

/** On the 2D panel: controller keys and the stick; back, network loss, sign-out and exit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = QuestApplication::class, qualifiers = "w1280dp-h800dp-land")
class QuestPanelInputTest {
    val rule = createAndroidComposeRule<QuestPanelActivity>()

    @get:Rule
    val fresh: RuleChain = RuleChain.outerRule(QuestFreshData).around(rule)

    /**
     * Down then up, since a lone down may not complete a key press for the handlers.
     */
    private fun press(keyCode: Int) {
        rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        // Waits for recomposition so the next check sees the key's effect.
        rule.waitForIdle()
    }

    private fun stick(y: Float) {
        val now = SystemClock.uptimeMillis()
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_Y, y) }
        val properties = MotionEvent.PointerProperties().apply { id = 0 }
        // One pointer, id 0, with only the Y axis set, from a joystick source; the button state,
        // precisions, device and flags are neutral values.
        val event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, arrayOf(properties), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
        rule.runOnUiThread { rule.activity.dispatchGenericMotionEvent(event) }
        rule.waitForIdle()
    }

    @Test
    fun theStickScrollsTheListAndYAndBStepBackThenLeave() {
        rule.awaitText("Choose a server to continue.", timeoutMs = 60_000)
        rule.click("Diagnostics")
        rule.awaitText("Events")
        // The row's vertical position before scrolling, used as the reference below.
        val top = rule.onNodeWithText("Server: Not connected").fetchSemanticsNode().positionInRoot.y
        repeat(3) { stick(1f) }
        // Three full deflections must lift the row more than 100 px above where it started.
        rule.await("the list scrolled") { rule.onNodeWithText("Server: Not connected").fetchSemanticsNode().positionInRoot.y < top - 100 }
        press(100)
        // The first key leaves Diagnostics for the discovery screen.
        rule.awaitText("Find a server")
        press(97)
        // The second key, pressed on the discovery screen, finishes the activity.
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun backLeavesTheImageTheLostNetworkIsToldAndSignOutAndExitWork() {
        rule.signIn()
        rule.click("badge")
        rule.awaitText("Close")
        press(KeyEvent.KEYCODE_BACK)
        rule.awaitText("test-pattern")

        val connectivity = shadowOf(questApp.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The shadow reports no active network before the loss callbacks run, so a new check also
        // sees no connection.
        connectivity.setActiveNetworkInfo(null)
        // Every registered callback gets onLost on the UI thread, as the system would deliver it.
        rule.runOnUiThread { connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) } }
        rule.awaitText("The local network connection was lost. Reconnect to the server's Wi-Fi or Ethernet.")

        rule.click("Settings")
        rule.click("Sign out")
        rule.awaitText("Find a server")
        // After sign-out the search runs again, so the server reappears given time.
        rule.awaitText(LanServer.name, timeoutMs = 60_000)
        rule.click("Exit")
        assertTrue(rule.activity.isFinishing)
    }
}
