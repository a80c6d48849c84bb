/*
 * Serializable record of supported container names plus the video and audio decode capabilities.
 */
package media.obscured.android.data

import kotlinx.serialization.Serializable

@Serializable
data class DecodeCapabilities(
	val containers: List<String>,
	val videoDecoders: List<VideoDecodeCapability>,
	val audioDecoders: List<AudioDecodeCapability>,
)
