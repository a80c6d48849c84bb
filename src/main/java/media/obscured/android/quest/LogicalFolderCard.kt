package media.obscured.android.quest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.card.OutlinedCard
import com.meta.spatial.uiset.theme.SpatialTheme
import media.obscured.android.data.LogicalFolder

/** A folder of the library tree; a tap passes its id to [onOpen]. */
@Composable
internal fun LogicalFolderCard(folder: LogicalFolder, onOpen: (String) -> Unit) {
    OutlinedCard(modifier = Modifier.fillMaxWidth(), onClick = { onOpen(folder.id) }) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("Folder", style = SpatialTheme.typography.body2, color = SpatialTheme.colorScheme.active)
            Text(folder.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = SpatialTheme.typography.body1Strong)
            Text(
                if (folder.fileCount == 1) "1 item" else "${folder.fileCount} items",
                style = SpatialTheme.typography.body2,
                color = QuestMuted,
            )
        }
    }
}
