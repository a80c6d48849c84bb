/*
 * Builds a flat, string-keyed report that explains a playback failure during decoder setup.
 * decoderDiagnosticDetails walks the throwable's cause chain. It takes renderer and format data
 * from the first playback exception and decoder data from the first decoder initialization
 * exception. When a MIME type is known, it then appends one summary per matching device decoder
 * from decoderCandidates. Exception messages pass through diagnosticText before entering the
 * report, and the reported fallback flag matches the setting playbackRenderersFactory applies.
 */
package media.obscured.android.data

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import androidx.media3.common.Format
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer

/**
 * Decoder fallback lets the renderer try the next matching decoder when the first one fails to
 * initialize.
 */
internal fun playbackRenderersFactory(context: Context): DefaultRenderersFactory =
	DefaultRenderersFactory(context).setEnableDecoderFallback(true)

internal fun decoderFallbackEnabled(): Boolean = true

internal fun decoderDiagnosticDetails(error: Throwable): Map<String, Any?> {
	// Caps the walk at twelve throwables, so a long or looping cause chain stays bounded; order
	// runs from the outer error inward.
	val exceptions = generateSequence(error) { it.cause }.take(12).toList()
	val playbackError = exceptions.filterIsInstance<ExoPlaybackException>().firstOrNull()
	val decoderError = exceptions.filterIsInstance<MediaCodecRenderer.DecoderInitializationException>().firstOrNull()
	val format = playbackError?.rendererFormat
	// Prefers the decoder exception's MIME type; a blank or missing one falls back to the renderer
	// format's sample MIME type, then to an empty string, which skips candidate enumeration.
	val mime = decoderError?.mimeType?.takeIf { it.isNotBlank() } ?: format?.sampleMimeType.orEmpty()
	// Insertion order is kept, so report keys follow this listing; zero or negative size, frame
	// rate and bitrate become null.
	val details = linkedMapOf<String, Any?>(
		"decoderFallbackEnabled" to decoderFallbackEnabled(),
		"exceptionTypes" to exceptions.joinToString(">") { it.javaClass.simpleName },
		"exceptionMessages" to exceptions.mapNotNull { diagnosticText(it.message) }.joinToString(" > "),
		"rendererName" to playbackError?.rendererName,
		"rendererIndex" to playbackError?.rendererIndex,
		"rendererFormatSupport" to playbackError?.rendererFormatSupport,
		"mimeType" to mime,
		"codecs" to format?.codecs,
		"width" to format?.width?.takeIf { it > 0 },
		"height" to format?.height?.takeIf { it > 0 },
		"frameRate" to format?.frameRate?.takeIf { it > 0f },
		"bitrate" to format?.bitrate?.takeIf { it > 0 },
		"attemptedDecoder" to decoderError?.codecInfo?.name,
		"decoderDiagnosticInfo" to decoderError?.diagnosticInfo,
		"secureDecoderRequired" to decoderError?.secureDecoderRequired,
		"fallbackFailurePresent" to (decoderError?.fallbackDecoderInitializationException != null),
	)
	if (mime.isNotBlank()) details.putAll(decoderCandidates(mime, format))
	// Drops null entries and any whose string form is blank, such as an empty codecs value.
	return details.filterValues { value -> value != null && value.toString().isNotBlank() }
}

/**
 * Any failure while listing codecs becomes a single decoderCandidateEnumeration entry naming the
 * exception class, so the report is still returned.
 */
private fun decoderCandidates(mime: String, format: Format?): Map<String, Any?> = runCatching {
	val infos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
	// Keeps at most twelve decoders whose supported types match the MIME type, ignoring case.
	val candidates = infos.asSequence()
		.filterNot(MediaCodecInfo::isEncoder)
		.filter { info -> info.supportedTypes.any { it.equals(mime, true) } }
		.take(12)
		.map { info ->
			val capabilities = runCatching { info.getCapabilitiesForType(mime) }.getOrNull()
			// The probe carries only the track's positive properties, so isFormatSupported tests
			// the same size, frame rate and bitrate.
			val media = MediaFormat().apply {
				setString(MediaFormat.KEY_MIME, mime)
				format?.width?.takeIf { it > 0 }?.let { setInteger(MediaFormat.KEY_WIDTH, it) }
				format?.height?.takeIf { it > 0 }?.let { setInteger(MediaFormat.KEY_HEIGHT, it) }
				format?.frameRate?.takeIf { it > 0f }?.let { setFloat(MediaFormat.KEY_FRAME_RATE, it) }
				format?.bitrate?.takeIf { it > 0 }?.let { setInteger(MediaFormat.KEY_BIT_RATE, it) }
			}
			// A capabilities lookup that is null or throws is shown as format=unknown.
			val formatSupport = runCatching { capabilities?.isFormatSupported(media) }.getOrNull()
			buildString {
				append(info.name)
				append(':')
				// A codec that is neither hardware-accelerated nor software-only counts as mixed,
				// giving entries such as name:mixed:format=true:profiles=4:maxInstances=16.
				append(if (info.isHardwareAccelerated) "hardware" else if (info.isSoftwareOnly) "software" else "mixed")
				append(":format=").append(formatSupport ?: "unknown")
				append(":profiles=").append(capabilities?.profileLevels?.size ?: 0)
				append(":maxInstances=").append(capabilities?.maxSupportedInstances ?: 0)
			}
		}
		.toList()
	// Entries are numbered from decoderCandidate0 in the order the platform lists the codecs.
	buildMap<String, Any?> {
		put("decoderCandidateCount", candidates.size)
		candidates.forEachIndexed { index, value -> put("decoderCandidate$index", value) }
	}
}.getOrElse { error ->
	mapOf("decoderCandidateEnumeration" to "failed:${error.javaClass.simpleName}")
}

// Masks URLs and drive paths, flattens line breaks and caps the length.
internal fun diagnosticText(value: String?): String? {
	if (value == null) return null
	// Drive paths such as C:\dir\file become <path>; trimming happens before the 160-character
	// cut, and text left empty returns null so mapNotNull drops it.
	return value
		.replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), "<url>")
		.replace(Regex("""[A-Za-z]:\\[^\s]+"""), "<path>")
		.replace('\n', ' ')
		.replace('\r', ' ')
		.trim()
		.take(160)
		.ifEmpty { null }
}
