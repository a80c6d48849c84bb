package media.obscured.android.quest

import android.content.Context
import androidx.compose.runtime.MutableState
import media.obscured.android.ui.cancelPasswordAutofill

/**
 * Signs in with the typed password unless a sign-in is already running; the keyboard closes and
 * the field is cleared, so the password is not kept on screen.
 */
internal fun submitPassword(
    busy: Boolean,
    keyboard: QuestKeyboardState,
    context: Context,
    controller: QuestController,
    passwordState: MutableState<String>,
) {
    val password = passwordState.value
    if (busy || password.isEmpty()) return
    keyboard.close()
    cancelPasswordAutofill(context)
    passwordState.value = ""
    controller.signIn(password)
}
