/*
 * Callback that captures the busy flag, keyboard, context, controller and password state when it
 * is built, and passes them to submitPassword each time it is invoked.
 */
package media.obscured.android.quest

import android.content.Context
import androidx.compose.runtime.MutableState

internal class PasswordSubmitAction(
    private val busy: Boolean,
    private val keyboard: QuestKeyboardState,
    private val context: Context,
    private val controller: QuestController,
    private val passwordDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        submitPassword(busy, keyboard, context, controller, passwordDelegate)
    }
}
