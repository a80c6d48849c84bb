package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * Describes the video decoding capability of a single codec.
 *
 * @property codec The codec name.
 * @property mimeType The MIME type for the codec.
 * @property hardwareAccelerated True if the codec is hardware-accelerated.
 * @property maxWidth The maximum supported width.
 * @property maxHeight The maximum supported height.
 * @property profiles List of supported codec profiles.
 * @property levels List of supported codec levels.
 * @property minWidth The minimum supported width.
 * @property minHeight The minimum supported height.
 * @property widthAlignment Required width alignment for the codec.
 * @property heightAlignment Required height alignment for the codec.
 * @property maxBitrate The maximum supported bitrate.
 * @property supportedSizes List of sizes supported by the codec.
 */
@Serializable
data class VideoDecodeCapability(
    val codec: String,
    val mimeType: String,
    val hardwareAccelerated: Boolean,
    val maxWidth: Int = 0,
    val maxHeight: Int = 0,
    val profiles: List<Int> = emptyList(),
    val levels: List<Int> = emptyList(),
    val minWidth: Int = 0,
    val minHeight: Int = 0,
    val widthAlignment: Int = 0,
    val heightAlignment: Int = 0,
    val maxBitrate: Long = 0,
    val supportedSizes: List<VideoSizeSupport> = emptyList(),
)
