package media.obscured.android.data

import kotlinx.serialization.Serializable

/**
 * A video size reported as supported, with the highest frame rate for that size.
 *
 * @property width Supported video width in pixels.
 * @property height Supported video height in pixels.
 * @property maxFrameRate Maximum supported frame rate for this size, or 0 when not reported.
 */
@Serializable
data class VideoSizeSupport(
    val width: Int,
    val height: Int,
    val maxFrameRate: Double = 0.0,
)
