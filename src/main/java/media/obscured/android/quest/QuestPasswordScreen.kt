/*
 * Shows the sign-in step for the selected server: its address, version and certificate
 * fingerprint, a password field, and buttons to sign in, pair, go back or forget the server. The
 * password is held in remembered state. One submit action, rebuilt each composition from the busy
 * flag, keyboard, context, controller and password, serves the Sign in button, the field's Done
 * action and the headset keyboard.
 */
package media.obscured.android.quest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.button.BorderlessButton
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.button.SecondaryButton
import com.meta.spatial.uiset.theme.SpatialTheme
import media.obscured.android.ui.SecurePasswordField

/** The chosen server, its password typed on the headset keyboard, or pairing instead. */
@Composable
internal fun PasswordScreen(state: QuestUiState, controller: QuestController, keyboard: QuestKeyboardState) {
    val context = LocalContext.current
    val password = remember { mutableStateOf("") }
    // The effect is keyed on the keyboard state. Its disposable helper is replaced when a
    // different keyboard state is passed, and it is disposed when the screen leaves composition.
    DisposableEffect(keyboard) { PasswordKeyboardDisposable(keyboard) }
    val submit = PasswordSubmitAction(state.busy, keyboard, context, controller, password)
    val server = state.selectedServer
    ScreenColumn {
        // With no selected server the title reads only "Sign in to ", and the address and
        // certificate lines are skipped.
        QuestHeader("Sign in to ${server?.friendlyName.orEmpty()}", controller)
        if (server != null) {
            Text("${server.host}:${server.port} · version ${server.productVersion}", style = SpatialTheme.typography.body2, color = QuestMuted)
            Text("Certificate ${server.certificateFingerprint}", style = SpatialTheme.typography.body2, color = QuestMuted)
        }
        StatusLines(state)
        SecurePasswordField(
            value = password.value,
            onValueChange = { password.value = it },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth(),
            onEditTextFocus = { field ->
                keyboard.field = field
                keyboard.label = "Server password"
                keyboard.numeric = false
                keyboard.onSubmit = submit
            },
            onDone = submit,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton(label = "Sign in", onClick = submit, enabled = !state.busy, loading = state.busy)
            SecondaryButton(label = "Pair this headset", onClick = controller::startPairing, enabled = !state.busy)
            BorderlessButton(label = "Choose another server", onClick = controller::navigateBack)
            BorderlessButton(label = "Forget this server", onClick = controller::forgetServer)
        }
    }
}
