/*
 * Result for a DisposableEffect that, on dispose, turns immersive full screen off, but only if
 * state.fullScreen is true at that moment.
 */
package media.obscured.android.ui

import androidx.compose.runtime.DisposableEffectResult
import media.obscured.android.MainActivity

internal class PlayerScreenDispose(private val state: AppUiState, private val activity: MainActivity) : DisposableEffectResult {
    override fun dispose() {
        if (state.fullScreen) activity.setFullScreenImmersive(false)
    }
}
