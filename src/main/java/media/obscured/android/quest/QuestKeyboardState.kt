/*
 * Holds the state of an in-app keyboard bound to one EditText as Compose snapshot state, except
 * onSubmit, which is a plain field. type and backspace edit that field at its selection and do
 * nothing when no field is set, while close clears focus and resets every value.
 */
package media.obscured.android.quest

import android.widget.EditText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class QuestKeyboardState {
    var field: EditText? by mutableStateOf(null)
    var label: String by mutableStateOf("")
    var numeric: Boolean by mutableStateOf(false)
    var shifted: Boolean by mutableStateOf(false)
    var symbols: Boolean by mutableStateOf(false)
    var onSubmit: () -> Unit = {}

    fun close() {
        field?.clearFocus()
        field = null
        label = ""
        numeric = false
        shifted = false
        symbols = false
        onSubmit = {}
    }

    fun type(value: String) {
        val target = field ?: return
        val start = target.selectionStart.coerceAtLeast(0)
        val end = target.selectionEnd.coerceAtLeast(0)
        // Taking min and max handles a selection made backwards, so a selection from 5 to 2
        // replaces characters 2 to 5.
        target.text.replace(minOf(start, end), maxOf(start, end), value)
        // Shift lasts for one typed value only.
        if (shifted) shifted = false
    }

    fun backspace() {
        val target = field ?: return
        val start = target.selectionStart.coerceAtLeast(0)
        val end = target.selectionEnd.coerceAtLeast(0)
        when {
            start != end -> target.text.delete(minOf(start, end), maxOf(start, end))
            // With no selection, this deletes the character before the cursor; at position 0
            // nothing is deleted.
            start > 0 -> target.text.delete(start - 1, start)
        }
    }
}
