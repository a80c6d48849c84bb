package media.obscured.android.quest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.button.BorderlessButton
import com.meta.spatial.uiset.button.DestructiveButton
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.button.SecondaryButton
import com.meta.spatial.uiset.card.SecondaryCard
import com.meta.spatial.uiset.theme.SpatialTheme
import java.text.DateFormat
import java.util.Date
import media.obscured.android.data.DiscoveryOutcome
import media.obscured.android.data.ServerEndpoint

/** The servers found (or why none were), search again, a manual address. */
@Composable
internal fun DiscoveryScreen(
    state: QuestUiState,
    controller: QuestController,
    keyboard: QuestKeyboardState,
    showExit: Boolean,
) {
    val scroll = rememberScrollState()
    LaunchedEffect(controller, scroll) {
        val scrollBy = DiscoveryScrollLambda(scroll)
        controller.scrollEvents.collect { scrollBy(it) }
    }
    var address by remember { mutableStateOf("") }
    val searching = state.discoveryOutcome == DiscoveryOutcome.SEARCHING
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        QuestHeader("Find a server", controller, showExit)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (searching) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Column { StatusLines(state) }
        }
        for (server in state.servers) ServerCard(server) { controller.chooseServer(server) }
        SecondaryButton(label = "Search again", onClick = controller::refreshServers, enabled = !searching)
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QuestTextField(
                value = address,
                onValueChange = { address = it },
                label = "Server address (IPv4, optional :port)",
                keyboard = keyboard,
                modifier = Modifier.weight(1f),
                onSubmit = { controller.addManualServer(address) },
            )
            PrimaryButton(
                label = "Verify",
                onClick = { controller.addManualServer(address) },
                enabled = !state.busy && address.isNotBlank(),
            )
        }
    }
}

@Composable
private fun ServerCard(server: ServerEndpoint, onChoose: () -> Unit) {
    SecondaryCard(modifier = Modifier.fillMaxWidth(), onClick = onChoose) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(server.friendlyName, style = SpatialTheme.typography.body1Strong)
            Text(
                "${server.host}:${server.port} · ${server.discoveryMethod} · version ${server.productVersion}",
                style = SpatialTheme.typography.body2,
                color = QuestMuted,
            )
            Text("Certificate ${server.certificateFingerprint}", style = SpatialTheme.typography.body2, color = QuestMuted)
        }
    }
}

/** The saved identity of the server no longer matches; forget it to verify the server anew. */
@Composable
internal fun TrustScreen(state: QuestUiState, controller: QuestController) {
    ScreenColumn {
        QuestHeader("Server identity changed", controller)
        StatusLines(state)
        Text(
            "The server presents another certificate than the one saved for it. Forget the saved identity only if you trust this server.",
            style = SpatialTheme.typography.body1,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DestructiveButton(label = "Forget saved identity", onClick = controller::forgetServer)
            SecondaryButton(label = "Back", onClick = controller::navigateBack)
        }
    }
}

/** The device code, shown until the server's operator approves or denies it, or it expires. */
@Composable
internal fun PairingScreen(state: QuestUiState, controller: QuestController) {
    ScreenColumn {
        QuestHeader("Pair this headset", controller)
        Text(state.selectedServer?.friendlyName.orEmpty(), style = SpatialTheme.typography.body1, color = QuestMuted)
        Text(
            state.pairingCode,
            style = SpatialTheme.typography.headline3Strong.copy(fontSize = SpatialTheme.typography.headline3Strong.fontSize * 2),
            modifier = Modifier.testTag("Pairing code"),
        )
        StatusLines(state)
        if (state.pairingExpiresAtMs > 0L) {
            val expires = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(state.pairingExpiresAtMs))
            Text("The code expires at $expires.", style = SpatialTheme.typography.body2, color = QuestMuted)
        }
        BorderlessButton(label = "Cancel", onClick = controller::navigateBack)
    }
}
