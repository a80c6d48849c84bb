/*
 * Shows the diagnostics: the identity lines, a button that copies the export to the clipboard, the
 * theme selector, and the recorded events in reverse order. Events are collected from the view
 * model's diagnostics store, so the list recomposes whenever the store publishes a new list. The
 * copy outcome is held in local state and shown as a one-line message below the buttons.
 */
package media.obscured.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import media.obscured.android.MainActivity

/** The identity header, copy to the clipboard, the theme preference, and the events, newest first. */
@Composable
internal fun DiagnosticsScreen(state: AppUiState, viewModel: AppViewModel, activity: MainActivity) {
    val recorded by viewModel.diagnosticsStore.events.collectAsState()
    // asReversed gives a reversed view instead of a copy, so index 0 is the most recently recorded
    // event and the newest entry appears at the top.
    val events = recorded.asReversed()
    // Keyed on the selected server, so the identity is rebuilt only when that server changes.
    // Other inputs to diagnosticsIdentity are not picked up until then.
    val identity = remember(state.selectedServer) { viewModel.diagnosticsIdentity() }
    // Stays empty until the first copy attempt. A blank value hides the message line below.
    var copyResult by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ScreenHeader("Diagnostics", null)
        identity.visibleLines().forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::closeDiagnostics) { Text("Back") }
            // A RuntimeException from the copy step skips confirm and shows the failure text
            // instead. This also covers a failed ClipboardManager cast or a failed setPrimaryClip.
            Button(onClick = {
                val copied = copyWithConfirmation(
                    copy = {
                        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Obscured Media diagnostics", viewModel.diagnosticsExport()))
                    },
                    confirm = { copyResult = "Diagnostics copied to the clipboard." },
                )
                if (!copied) copyResult = "Diagnostics could not be copied."
            }) { Text("Copy diagnostics") }
        }
        if (copyResult.isNotBlank()) Text(copyResult, color = muted)
        Text("Appearance", style = MaterialTheme.typography.titleMedium)
        PrismThemeSelector()
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Events are keyed by their sequence, so sequences must be unique among the recorded
            // events for the lazy list to accept them.
            items(
                count = events.size,
                key = DiagnosticsItemKey({ it.sequence }, events),
                contentType = DiagnosticsItemContentType(DiagnosticsDefaultContentType, events),
            ) { index -> with(DiagnosticsItemContent(events)) { Content(index) } }
        }
    }
}
