/*
 * Disposal hook that closes the keyboard only if it still targets this field, compared by
 * identity. Disposing a field the keyboard has already moved away from leaves the keyboard open.
 */
package media.obscured.android.quest

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class QuestTextFieldDisposable(
    private val keyboard: QuestKeyboardState?,
    private val fieldRefDelegate: MutableState<View?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (keyboard?.field === fieldRefDelegate.value) {
            keyboard?.close()
        }
    }
}
