/*
 * Lets the user find and pick a server. Every action is forwarded to AppViewModel, and the busy
 * flag disables the buttons that would start a second search or verification. The only state the
 * screen holds is the typed address. The trust card appears only while
 * state.trustRecoveryAvailable is set. Verified servers are listed as tappable cards, and each
 * card hands its server to chooseServer.
 */
package media.obscured.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/** Finding a server: discovery with its outcome, a manual address, the verified servers, and the trust step. */
@Composable
internal fun ConnectionScreen(state: AppUiState, viewModel: AppViewModel) {
    // rememberSaveable keeps the typed address across configuration changes such as rotation. This
    // screen never clears it, not even after a verification.
    var address by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ScreenHeader("Obscured Media", viewModel::openDiagnostics)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Disabled while busy, so a new search cannot start while discovery or a verification
            // is still running.
            Button(onClick = viewModel::refreshServers, enabled = !state.busy) { Text("Search again") }
            if (state.busy) CircularProgressIndicator()
        }
        StatusLines(state)
        if (state.trustRecoveryAvailable) {
            Card(colors = CardDefaults.cardColors(containerColor = panel)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Server identity changed", color = mint, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "The saved identity of this server no longer matches. Forget it only if you know the server was reinstalled or its certificate renewed.",
                        color = muted,
                    )
                    // The only way out of the identity-mismatch state shown here. It is offered
                    // only while trustRecoveryAvailable is true.
                    OutlinedButton(onClick = viewModel::forgetServer) { Text("Forget saved identity") }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // KeyboardType.Uri only chooses the keyboard layout and does not validate anything.
            // The text goes to verifyManualAddress exactly as typed, untrimmed, and the
            // placeholder shows the expected host:port form.
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                label = { Text("Server address") },
                placeholder = { Text("192.168.1.20:43721") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.weight(1f),
            )
            OutlinedButton(onClick = { viewModel.verifyManualAddress(address) }, enabled = !state.busy) { Text("Verify") }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by serverId, so every serverId in state.servers must be unique,
            // because LazyColumn rejects duplicate keys. Stable keys also keep each card's
            // identity when the list reorders.
            items(state.servers, key = { it.serverId }) { server ->
                Card(
                    onClick = { viewModel.chooseServer(server) },
                    colors = CardDefaults.cardColors(containerColor = panel),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(server.friendlyName, style = MaterialTheme.typography.titleMedium)
                        Text("${server.host}:${server.port} · ${server.productVersion} · ${foundBy(server.discoveryMethod)}", color = muted)
                        // Shows the first 23 characters of the fingerprint. The ellipsis is always
                        // appended, even when the fingerprint is shorter: a 10-character value is
                        // shown in full and then followed by "…".
                        Text("Identity ${server.identityFingerprint.take(23)}…", color = muted, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}

/**
 * Any discoveryMethod other than the three listed, including an empty one, is labelled "found on
 * this network".
 */
private fun foundBy(method: String): String = when (method) {
    "manual" -> "manual address"
    "remembered" -> "remembered"
    "zerotier" -> "ZeroTier"
    else -> "found on this network"
}
