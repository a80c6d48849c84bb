package media.obscured.android.quest

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.button.SecondaryButton
import com.meta.spatial.uiset.theme.SpatialTheme

/** The opened image, fitted to the panel, with the previous and next image of the library. */
@Composable
internal fun ImageScreen(state: QuestUiState, controller: QuestController) {
    val media = state.activeImageMedia
    val images = state.media.filter { it.isImage }
    val index = images.indexOfFirst { it.id == media?.id }
    val close = remember(controller) { CloseImageAction(controller) }
    ScreenColumn {
        QuestHeader(media?.let { it.title.ifBlank { it.name } } ?: "Image", controller)
        StatusLines(state)
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val bitmap = state.activeImage
            when {
                bitmap != null -> Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = media?.name,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
                state.busy -> Text("Loading the image…", style = SpatialTheme.typography.body1)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            SecondaryButton(label = "Previous", onClick = { controller.showAdjacentImage(-1) }, enabled = index > 0)
            SecondaryButton(label = "Next", onClick = { controller.showAdjacentImage(1) }, enabled = index in 0 until images.lastIndex)
            PrimaryButton(label = "Close", onClick = close)
            if (index >= 0) Text("${index + 1} of ${images.size}", style = SpatialTheme.typography.body2, color = QuestMuted)
        }
    }
}
