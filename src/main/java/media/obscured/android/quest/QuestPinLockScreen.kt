/*
 * Draws a full-screen panel that covers the app while quick resume is locked. It shows any error,
 * the wait before the next attempt, a numeric PIN field, and Unlock and Exit buttons. The typed
 * PIN is held here and handed to the controller. As far as this screen shows, the result comes
 * back only through state.error and quickResumeRetryAtMs.
 */
package media.obscured.android.quest

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.button.BorderlessButton
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.theme.SpatialTheme

/** Over every screen while quick resume is locked; the PIN unlocks, Exit leaves the app. */
@Composable
internal fun PinLockScreen(state: QuestUiState, controller: QuestController, keyboard: QuestKeyboardState) {
    var pin by remember { mutableStateOf("") }
    // Shared by the Unlock button and the keyboard's submit. The field is cleared after every
    // attempt, whatever its outcome.
    val unlock = {
        controller.unlockWithPin(pin)
        pin = ""
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(SpatialTheme.colorScheme.panel)
            // Taps on the lock stay there and never reach the screen under it.
            .pointerInput(Unit) { detectTapGestures { } },
    ) {
        ScreenColumn {
            Text("Locked", style = SpatialTheme.typography.headline3Strong)
            Text("Enter your PIN to continue where you left off.", style = SpatialTheme.typography.body1)
            if (state.error.isNotBlank()) {
                Text(state.error, style = SpatialTheme.typography.body1, color = SpatialTheme.colorScheme.negative)
            }
            // quickResumeRetryAtMs is compared against the elapsedRealtime clock. The wait is
            // computed when the screen composes and rounded up to whole seconds, so 1500 ms shows
            // 2 s and 1 ms shows 1 s.
            val waitMs = state.quickResumeRetryAtMs - SystemClock.elapsedRealtime()
            if (waitMs > 0L) {
                Text("Try again in ${(waitMs + 999) / 1_000} s.", style = SpatialTheme.typography.body2, color = QuestMuted)
            }
            QuestTextField(
                value = pin,
                onValueChange = { pin = it },
                label = "PIN",
                keyboard = keyboard,
                numeric = true,
                onSubmit = unlock,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Unlock stays disabled for an empty PIN or while a request is running.
                PrimaryButton(label = "Unlock", onClick = unlock, enabled = !state.busy && pin.isNotEmpty())
                BorderlessButton(label = "Exit", onClick = controller::navigateBack)
            }
        }
    }
}
