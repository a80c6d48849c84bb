/*
 * TextWatcher that sends the text after each edit to whatever callback the Compose State holds at
 * that moment, so a newer callback is used without registering a new watcher. The two before and
 * during hooks do nothing.
 */
package media.obscured.android.quest

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.State

internal class CurrentOnValueChangeWatcher(
    private val currentOnValueChangeDelegate: State<(String) -> Unit>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // A null Editable is sent as an empty string.
        currentOnValueChangeDelegate.value(s?.toString().orEmpty())
    }
}
