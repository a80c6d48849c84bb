package media.obscured.android.quest

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.card.SecondaryCard
import com.meta.spatial.uiset.theme.SpatialTheme
import media.obscured.android.data.RemoteMedia
import media.obscured.android.ui.formatTime

/**
 * One library item: its thumbnail, asked for when the card is shown, or while the card is
 * held its preview frames 1-4; its name, kind and newest playback state. A tap opens an image or
 * plays a video.
 */
@Composable
internal fun MediaCard(media: RemoteMedia, state: QuestUiState, controller: QuestController) {
    LaunchedEffect(media.id) { controller.requestThumbnail(media) }
    val current = rememberUpdatedState(media)
    val press = remember(controller) { MediaCardPressHandler(controller) }
    val open = {
        if (current.value.isImage) controller.openImage(current.value) else controller.play(current.value)
    }
    val name = media.title.ifBlank { media.name }
    SecondaryCard(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(controller, media.id) {
                detectTapGestures(
                    onPress = { offset -> with(press) { handlePress(offset) } },
                    onLongPress = { controller.startThumbnailPreview(current.value) },
                    onTap = { open() },
                )
            }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick(label = "Open $name") {
                    open()
                    true
                }
            },
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(SpatialTheme.colorScheme.panelContainer),
            contentAlignment = Alignment.Center,
        ) {
            val frame = if (state.previewingMediaId == media.id && state.previewFrameIndex > 0) {
                state.previewFrames[questPreviewKey(media.id, state.previewFrameIndex)]
            } else {
                null
            }
            val thumbnail = state.thumbnails[media.id]
            when {
                frame != null -> Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = "Preview frame ${state.previewFrameIndex} of $name",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                )
                thumbnail != null -> Image(
                    bitmap = thumbnail.asImageBitmap(),
                    contentDescription = "Thumbnail of $name",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                )
                else -> Text(if (media.isImage) "Image" else "Video", style = SpatialTheme.typography.body2, color = QuestMuted)
            }
        }
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = SpatialTheme.typography.body1Strong)
            Text(
                when {
                    media.isImage -> "Image"
                    media.completed -> "Video · ${formatTime(media.durationMs)} · watched"
                    media.resumePositionMs > 0L -> "Video · ${formatTime(media.durationMs)} · resume at ${formatTime(media.resumePositionMs)}"
                    else -> "Video · ${formatTime(media.durationMs)}"
                },
                style = SpatialTheme.typography.body2,
                color = QuestMuted,
            )
        }
    }
}
