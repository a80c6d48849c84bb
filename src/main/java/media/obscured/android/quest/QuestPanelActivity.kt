/*
 * Hosts the Quest panel UI and routes lifecycle, network, controller-button and joystick input to
 * a QuestController. If the application exposes an active spatial controller, the panel reuses it
 * and leaves lifecycle and network handling to that owner. Otherwise it builds its own controller,
 * registers a default-network callback, starts the controller, and closes both in onDestroy.
 */
package media.obscured.android.quest

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import media.obscured.android.data.DiagnosticsStore

class QuestPanelActivity : ComponentActivity() {

    /**
     * Null when the application is not a QuestDiagnosticsOwner or has no active spatial
     * controller; that null is what selects the standalone 2D mode.
     */
    private val spatialController: QuestController? by lazy {
        (application as? QuestDiagnosticsOwner)?.activeSpatialController
    }

    /**
     * The fallback controller gets ::finish as a callback and a fresh DiagnosticsStore if the
     * application supplies none; only this activity starts and closes that controller.
     */
    private val controller by lazy {
        spatialController ?: run {
            val diagnostics = (application as? QuestDiagnosticsOwner)?.questDiagnostics ?: DiagnosticsStore()
            QuestController(this, diagnostics, ::finish)
        }
    }

    private val connectivity by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }

    private val embeddedInSpatialScene: Boolean
        get() = spatialController != null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            // onLost fires for any lost network, so the controller is told only when no Wi-Fi or
            // Ethernet network is still active.
            if (!hasLocalNetwork()) controller.onNetworkUnavailable()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (embeddedInSpatialScene) {
            (application as? QuestDiagnosticsOwner)?.onQuestPanelCreated()
        } else {
            // A failed registration is swallowed, so the panel still runs without loss
            // notifications.
            runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }
        }
        setContent {
            // In standalone mode both flags are true; the callback reports "immersive" or
            // "safe_2d_panel" once the UI is stable.
            QuestApp(
                controller,
                !embeddedInSpatialScene,
                !embeddedInSpatialScene,
                {
                    (application as? QuestDiagnosticsOwner)?.onQuestUiStable(
                        if (embeddedInSpatialScene) "immersive" else "safe_2d_panel",
                    )
                },
            )
        }
        if (embeddedInSpatialScene) {
            (application as? QuestDiagnosticsOwner)?.onQuestPanelContentSet()
        } else {
            controller.start()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!embeddedInSpatialScene) {
            controller.onActivityResumed()
            controller.start()
        }
    }

    override fun onPause() {
        if (!embeddedInSpatialScene) controller.onActivityPaused()
        super.onPause()
    }

    override fun onStop() {
        // A configuration change such as rotation recreates the activity, so onStopped is skipped
        // for it.
        if (!embeddedInSpatialScene && !isChangingConfigurations) controller.onStopped()
        super.onStop()
    }

    override fun onDestroy() {
        if (!embeddedInSpatialScene) {
            runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
            controller.close()
        }
        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Checks run in order: in the spatial scene X resets size only on the player screen, and Y
        // is consumed on every screen but navigates back only from the player.
        if (embeddedInSpatialScene && keyCode == KeyEvent.KEYCODE_BUTTON_X && controller.state.value.screen == QuestScreen.PLAYER) {
            controller.resetScreenSize(); return true
        }
        if (embeddedInSpatialScene && keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            if (controller.state.value.screen == QuestScreen.PLAYER) controller.navigateBack()
            return true
        }
        // B on the player in the spatial scene goes to the controller with the event instead of
        // navigating back.
        if (embeddedInSpatialScene && controller.state.value.screen == QuestScreen.PLAYER && keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            controller.onButtonBKeyReleased(event)
            return true
        }
        // Elsewhere, Back, B and Y all navigate back and are consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BUTTON_Y) {
            controller.navigateBack(); return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_MOVE &&
            (event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
        ) {
            // Vertical scroll is used when nonzero, otherwise the stick's Y axis.
            val y = event.getAxisValue(MotionEvent.AXIS_VSCROLL).takeIf { it != 0f }
                ?: event.getAxisValue(MotionEvent.AXIS_Y)
            // Ignore small stick deflections.
            if (kotlin.math.abs(y) > 0.08f) {
                // Deflection scales by 110, so y = 0.5 scrolls 55 and y = -0.2 scrolls -22.
                controller.emitScroll(y * 110f)
                return true
            }
        }
        return super.dispatchGenericMotionEvent(event)
    }

    private fun hasLocalNetwork(): Boolean {
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        // Only Wi-Fi or Ethernet count; cellular or no active network returns false.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
