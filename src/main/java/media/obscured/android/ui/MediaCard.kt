/*
 * Draws one library item as a card with its thumbnail, title and kind. The thumbnail is requested
 * from the view model when the card enters composition. When the bitmap arrives in
 * state.thumbnails, it replaces a text placeholder of the same 16:9 size. formatTime turns
 * durations into the clock strings used on these cards and on the player.
 */
package media.obscured.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import media.obscured.android.data.RemoteMedia

/** One library item: its thumbnail (asked for when the card is shown), name and kind; a tap opens or plays it. */
@Composable
internal fun MediaCard(media: RemoteMedia, state: AppUiState, viewModel: AppViewModel) {
    // Keyed on media.id, so a recomposition does not request the thumbnail again. A card that
    // leaves and re-enters composition, for example after scrolling back, requests it again.
    LaunchedEffect(media.id) { viewModel.requestThumbnail(media) }
    Card(
        onClick = { viewModel.play(media) },
        colors = CardDefaults.cardColors(containerColor = panel),
    ) {
        Column {
            Box(
                Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(MaterialTheme.colorScheme.surface),
                contentAlignment = Alignment.Center,
            ) {
                // Until the bitmap arrives, the box shows the kind label at the same 16:9 size, so
                // the card keeps its height when the image appears.
                val thumbnail = state.thumbnails[media.id]
                if (thumbnail != null) {
                    Image(
                        bitmap = thumbnail.asImageBitmap(),
                        contentDescription = "Thumbnail of ${media.name}",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                    )
                } else {
                    Text(if (media.isImage) "Image" else "Video", color = muted, style = MaterialTheme.typography.labelMedium)
                }
            }
            Column(Modifier.padding(10.dp)) {
                // A blank title falls back to the file name.
                Text(media.title.ifBlank { media.name }, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (media.isImage) "Image" else "Video · ${formatTime(media.durationMs)}",
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** 61_000 ms gives "1:01"; an hour or more gives "1:00:00". */
internal fun formatTime(ms: Long): String {
    // Negative input is clamped to 0, which gives "0:00". Integer division drops the leftover
    // milliseconds, so 61_999 ms becomes 61 s, which gives "1:01".
    val seconds = ms.coerceAtLeast(0L) / 1_000
    val h = seconds / 3_600
    val m = seconds % 3_600 / 60
    val s = seconds % 60
    // Minutes are padded only after an hour. 3_725_000 ms is 3725 s, so h=1, m=2, s=5 and the
    // result is "1:02:05". 600_000 ms gives "10:00".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
