package media.obscured.android.data

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes

/**
 * The player's item for this session: its stream and each side-loaded WebVTT subtitle track, which
 * carries the selection flags that [subtitleFlags] gives it (none unless asked).
 */
internal fun ActivePlayback.mediaItem(subtitleFlags: (RemoteSubtitleTrack) -> Int = { 0 }): MediaItem = MediaItem.Builder()
    .setUri(streamUrl)
    .setMediaId(media.id)
    .setSubtitleConfigurations(
        subtitles.map { track ->
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.contentUrl))
                .setId(track.metadata.id)
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage(track.metadata.language.ifBlank { null })
                .setLabel(track.metadata.label)
                .setSelectionFlags(subtitleFlags(track.metadata))
                .build()
        },
    )
    .build()
