/*
 * Disposal hook that closes the keyboard only when the field it currently targets is a
 * SecurePasswordEditText. A null keyboard or any other field leaves the keyboard as it is.
 */
package media.obscured.android.quest

import androidx.compose.runtime.DisposableEffectResult
import media.obscured.android.ui.SecurePasswordEditText

internal class PasswordKeyboardDisposable(
    private val keyboard: QuestKeyboardState?,
) : DisposableEffectResult {
    override fun dispose() {
        if (keyboard?.field is SecurePasswordEditText) {
            keyboard?.close()
        }
    }
}
