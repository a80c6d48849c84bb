/*
 * Adapts activity.setFullScreenImmersive into a (Boolean) -> Unit callback that forwards the flag
 * unchanged.
 */
package media.obscured.android.ui

import media.obscured.android.MainActivity

internal class ObscuredMediaAppFullScreenImmersive(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(fs: Boolean) {
        activity.setFullScreenImmersive(fs)
    }
}
