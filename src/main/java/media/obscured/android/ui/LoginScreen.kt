/*
 * Signs in to the selected server. The screen shows the server's name and address when one is
 * selected. The password lives in AppUiState, where setPassword updates it, and both the
 * keyboard's Done action and the button call signIn.
 */
package media.obscured.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Sign-in to the chosen server with the secure password field. */
@Composable
internal fun LoginScreen(state: AppUiState, viewModel: AppViewModel) {
    val server = state.selectedServer
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ScreenHeader("Sign in", viewModel::openDiagnostics)
        if (server != null) {
            Text(server.friendlyName, style = MaterialTheme.typography.titleMedium)
            Text("${server.host}:${server.port}", color = muted)
        }
        SecurePasswordField(
            value = state.password,
            onValueChange = viewModel::setPassword,
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth(),
            keyboardOnFocus = true,
            onDone = viewModel::signIn,
        )
        StatusLines(state)
        // The button needs canAuthenticate() and a non-empty password. An empty field therefore
        // leaves it disabled.
        Button(onClick = viewModel::signIn, enabled = state.canAuthenticate() && state.password.isNotEmpty()) { Text("Sign in") }
        // Disabled while busy, so the server cannot be changed in the middle of a sign-in.
        TextButton(onClick = viewModel::changeServer, enabled = !state.busy) { Text("Choose another server") }
    }
}
