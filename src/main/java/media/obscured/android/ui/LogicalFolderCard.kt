/*
 * Shows one folder of the tree as a card with its name and item count, and reports a tap by
 * passing the folder's id to onOpen.
 */
package media.obscured.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import media.obscured.android.data.LogicalFolder

/** A folder of the library tree; a tap passes its id to [onOpen]. */
@Composable
fun LogicalFolderCard(folder: LogicalFolder, onOpen: (String) -> Unit) {
    Card(
        onClick = { onOpen(folder.id) },
        colors = CardDefaults.cardColors(containerColor = panel),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Text("Folder", color = mint, style = MaterialTheme.typography.labelMedium)
            Text(folder.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            // The singular form is used only for exactly one item. Zero gives "0 items", and 5
            // gives "5 items".
            Text(if (folder.fileCount == 1) "1 item" else "${folder.fileCount} items", color = muted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
