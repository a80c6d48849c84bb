/*
 * Hosts the Compose UI and passes lifecycle and connectivity events to AppViewModel. onCreate
 * registers a default-network callback before setting content and reporting the app ready, and
 * onDestroy unregisters the same callback object. A lost network is reported only when the active
 * network no longer has Wi-Fi or Ethernet transport. setFullScreenImmersive lets the UI, which is
 * handed this activity, toggle the system bars.
 */
package media.obscured.android

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import media.obscured.android.ui.AppViewModel
import media.obscured.android.ui.ObscuredMediaApp

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()

    private val connectivity by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            if (!hasLocalNetwork())
                viewModel.onNetworkUnavailable()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration errors are swallowed, so the screen still loads, just without network-loss
        // reporting.
        runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }

        setContent { ObscuredMediaApp(viewModel, activity = this) }
        viewModel.onAppReady(true)
    }


    override fun onStop() {
        // Rotation and other configuration changes also stop the activity, and skipping them keeps
        // a recreate from counting as backgrounding.
        if (!isChangingConfigurations) viewModel.onAppBackgrounded()
        super.onStop()
    }


    override fun onDestroy() {
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        super.onDestroy()
    }


    fun setFullScreenImmersive(fullScreen: Boolean) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (fullScreen) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else
            controller.show(WindowInsetsCompat.Type.systemBars())
    }


    private fun hasLocalNetwork(): Boolean {
        // No active network or no capabilities yields false, and a cellular-only link also yields
        // false.
        val network = connectivity.activeNetwork ?: return false
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
