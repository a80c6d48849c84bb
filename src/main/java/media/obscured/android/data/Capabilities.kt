/*
 * Holds a fixed set of boolean feature flags, serializable with kotlinx.serialization so the whole
 * set can be encoded and decoded together.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * Every flag defaults to false, so a field missing from decoded input reads as false.
 */
@Serializable
data class Capabilities(
    val directPlay: Boolean = false,
    val transcoding: Boolean = false,
    val headsetCompatiblePlayback: Boolean = false,
    val remoteMutation: Boolean = false,
    val sharedVault: Boolean = false,
    val casting: Boolean = false,
    val savedMoments: Boolean = false,
    val skipScenes: Boolean = false,
    val thumbnailFrames: Boolean = false,
    val subtitles: Boolean = false,
    val images: Boolean = false,
    val playlists: Boolean = false,
)
