package media.obscured.android.quest

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.button.SecondaryButton
import com.meta.spatial.uiset.card.SecondaryCard
import com.meta.spatial.uiset.theme.SpatialTheme
import media.obscured.android.ui.copyWithConfirmation
import media.obscured.android.ui.currentDiagnosticsIdentity

/** The events shown at most; Copy exports them all. */
private const val SHOWN_EVENTS = 200

/**
 * The identity header, the previous run's crash evidence (when it left some), copy to the
 * clipboard, and the events, newest first.
 */
@Composable
internal fun DiagnosticsScreen(state: QuestUiState, controller: QuestController) {
    val context = LocalContext.current
    val recorded by controller.diagnostics.events.collectAsState()
    val identity = remember(state.selectedServer) { currentDiagnosticsIdentity(state.selectedServer) }
    val previous = remember {
        (context.applicationContext as? QuestApplication)?.crashEvidence?.previousExport().orEmpty().trim()
    }
    var copyResult by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    LaunchedEffect(controller, scroll) {
        val scrollBy = DiagnosticsScrollLambda(scroll)
        controller.scrollEvents.collect { scrollBy(it) }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        QuestHeader("Diagnostics", controller)
        identity.visibleLines().forEach { Text(it, style = SpatialTheme.typography.body1) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryButton(label = "Back", onClick = controller::navigateBack)
            PrimaryButton(label = "Copy diagnostics", onClick = {
                val copied = copyWithConfirmation(
                    copy = {
                        val events = controller.diagnosticsExport()
                        // The scene's controller exports the previous run itself; the 2D panel's does not.
                        val text = buildString {
                            append(identity.exportHeader()).append('\n')
                            if (previous.isNotEmpty() && previous !in events) append(previous).append("\n\n")
                            append(events)
                        }
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Obscured Media headset diagnostics", text))
                    },
                    confirm = { copyResult = "Diagnostics copied to the clipboard." },
                )
                if (!copied) copyResult = "Diagnostics could not be copied."
            })
        }
        if (copyResult.isNotBlank()) Text(copyResult, style = SpatialTheme.typography.body2, color = QuestMuted)
        if (previous.isNotEmpty()) {
            Text("Previous run", style = SpatialTheme.typography.body1Strong)
            Text(previous, style = SpatialTheme.typography.body2)
        }
        Text(
            if (recorded.size > SHOWN_EVENTS) "Events (newest $SHOWN_EVENTS of ${recorded.size})" else "Events",
            style = SpatialTheme.typography.body1Strong,
        )
        for (event in recorded.asReversed().take(SHOWN_EVENTS)) {
            SecondaryCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(10.dp)) {
                    Text("${event.category} · ${event.name}", style = SpatialTheme.typography.body1Strong)
                    Text("+${event.elapsedMs} ms", style = SpatialTheme.typography.body2, color = QuestMuted)
                    if (event.details.isNotEmpty()) {
                        Text(
                            event.details.entries.joinToString("  ") { "${it.key}=${it.value}" },
                            style = SpatialTheme.typography.body2,
                        )
                    }
                }
            }
        }
    }
}
