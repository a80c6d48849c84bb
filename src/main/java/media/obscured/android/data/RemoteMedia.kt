/*
 * Holds one media item's metadata and playback state as a serializable record, with three derived
 * flags that classify the item as image, audio or book from its mediaType or mimeType.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * Only id, name, mimeType, available and directPlay lack defaults, so decoding fails without them
 * while other absent fields become empty, zero or false.
 */
@Serializable
data class RemoteMedia(
    val id: String,
    val name: String,
    val mimeType: String,
    val mediaType: String = "",
    val mediaFormat: String = "",
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val author: String = "",
    val chapterCount: Int = 0,
    val container: String = "",
    val videoCodec: String = "",
    val audioCodec: String = "",
    val durationMs: Long = 0,
    val width: Int = 0,
    val height: Int = 0,
    val size: Long = 0,
    val available: Boolean,
    val directPlay: Boolean,
    val conversionCandidate: Boolean = false,
    val rating: Int = 0,
    val tags: List<String> = emptyList(),
    val playlists: List<String> = emptyList(),
    val hasThumbnail: Boolean = false,
    val invalid: Boolean = false,
    val invalidReason: String = "",
    val unsupportedReason: String = "",
    val lastPlayedUnixMs: Long = 0,
    val resumePositionMs: Long = 0,
    val completed: Boolean = false,
    val playbackRevision: Long = 0,
    val contentIdentity: String = "",
) {
    /**
     * Either test suffices: mediaType "" with mimeType "image/png" yields true.
     */
    val isImage: Boolean get() = mediaType == "image" || mimeType.startsWith("image/")
    val isAudio: Boolean get() = mediaType == "audio" || mimeType.startsWith("audio/")
    /**
     * Matching is by substring, so "application/epub+zip" counts as a book, and these flags are
     * not exclusive.
     */
    val isBook: Boolean
        get() =
            mediaType == "book" ||
            mimeType == "application/pdf" ||
            mimeType.contains("epub") ||
            mimeType.contains("comicbook")
}
