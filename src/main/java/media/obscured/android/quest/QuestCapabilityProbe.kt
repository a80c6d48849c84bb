/*
 * Builds a snapshot of what this device can decode by walking the platform codec list. inspect
 * visits every decoder and every MIME type it advertises. Hardware video entries become
 * VideoDecodeCapability records, with size bounds and a size and frame-rate table from probeSizes.
 * Audio entries become AudioDecodeCapability records. codecName supplies the short names that also
 * serve as deduplication keys. The object holds only fixed lists, so each inspect call queries the
 * codec list afresh and keeps no state between calls.
 */
package media.obscured.android.quest

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import java.util.Locale
import media.obscured.android.data.AudioDecodeCapability
import media.obscured.android.data.DecodeCapabilities
import media.obscured.android.data.VideoDecodeCapability
import media.obscured.android.data.VideoSizeSupport

/**
 * Reports the containers and the video / audio decoders available on this device.
 */
public object QuestCapabilityProbe {
    /**
     * Returned unchanged as the container list; these names are not checked against the device.
     */
    private val supportedContainers = listOf(
        "mp4", "m4v", "m4a", "mov", "3gp", "matroska", "mkv", "webm", "ogg", "ogv",
        "opus", "mp3", "flac", "wav",
        "mpegts", "ts",
    )

    /** Audio MIME types that are never reported as decodable. */
    private val forbiddenAudio = setOf("audio/vnd.dts", "audio/vnd.dts.hd", "audio/true-hd")

    /** Landscape samples probed per advertised decoder; portrait is added by swapping each pair. */
    private val probedLandscapeSizes = listOf(
        640 to 360,
        854 to 480,
        1280 to 720,
        1920 to 1080,
        2560 to 1440,
        3200 to 1800,
        3840 to 2160,
        4096 to 2160, // DCI 4K.
        5120 to 2880,
        7680 to 4320,
    )

    /**
     * Ordered from highest to lowest, so firstOrNull in probeSizes yields the highest rate that
     * passes.
     */
    private val probedFrameRates = listOf(120.0, 90.0, 60.0, 50.0, 30.0, 24.0)

    /**
     * Sample sizes to probe: each landscape size followed by its portrait
     * counterpart.
     */
    internal fun probeLadder(): List<Pair<Int, Int>> = buildList {
        // Each landscape pair yields two entries, for example 640x360 then 360x640, so the ladder
        // has 20 sizes. A square size would be added only once.
        for ((w, h) in probedLandscapeSizes) {
            add(w to h)
            if (w != h) add(h to w)
        }
    }

    public fun inspect(): DecodeCapabilities {
        // Both lists may hold several records per MIME type until they are deduplicated at the
        // return.
        val video = mutableListOf<VideoDecodeCapability>()
        val audio = mutableListOf<AudioDecodeCapability>()

        // Decoders only; video entries are limited to hardware-accelerated
        // decoders, audio entries also include software decoders.
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        // MIME types are lowercased before use, so the startsWith checks, forbiddenAudio and
        // codecName all see one case.
        codecList.codecInfos.asSequence()
            .filterNot { it.isEncoder }
            .forEach { codec ->
                codec.supportedTypes.asSequence()
                    .map { it.lowercase(Locale.ROOT) }
                    .forEach { mime ->
                        val caps = runCatching { codec.getCapabilitiesForType(mime) }.getOrNull() ?: return@forEach
                        // Read once per type and shared by both branches; a type whose
                        // capabilities throw or are null was already skipped.
                        val profileLevels = caps.profileLevels.toList()

                        // There is no else branch, so software video decoders and types outside
                        // video/ and audio/ produce no record.
                        when {
                            mime.startsWith("video/") && codec.isHardwareAccelerated -> {
                                val vc = caps.videoCapabilities
                                // Each capability query is wrapped separately, so one failing
                                // getter only zeroes its own field. A null videoCapabilities gives
                                // zeros throughout and an empty supportedSizes.
                                val upper = vc?.runCatching { supportedWidths.upper to supportedHeights.upper }?.getOrNull()
                                val lower = vc?.runCatching { supportedWidths.lower to supportedHeights.lower }?.getOrNull()
                                video.add(
                                    VideoDecodeCapability(
                                        codec = codecName(mime),
                                        mimeType = mime,
                                        hardwareAccelerated = true,
                                        maxWidth = upper?.first ?: 0,
                                        maxHeight = upper?.second ?: 0,
                                        // Bound profile / level lists to 64
                                        // distinct entries each.
                                        profiles = profileLevels.map { it.profile }.distinct().take(64),
                                        levels = profileLevels.map { it.level }.distinct().take(64),
                                        minWidth = lower?.first ?: 0,
                                        minHeight = lower?.second ?: 0,
                                        widthAlignment = vc?.runCatching { widthAlignment }?.getOrNull() ?: 0,
                                        heightAlignment = vc?.runCatching { heightAlignment }?.getOrNull() ?: 0,
                                        maxBitrate = vc?.runCatching { bitrateRange.upper.toLong() }?.getOrNull() ?: 0L,
                                        supportedSizes = probeSizes(vc),
                                    ),
                                )
                            }

                            // Software and hardware audio decoders both pass here; only the three
                            // listed types are dropped.
                            mime.startsWith("audio/") && mime !in forbiddenAudio -> {
                                audio.add(
                                    AudioDecodeCapability(
                                        codec = codecName(mime),
                                        mimeType = mime,
                                        hardwareAccelerated = codec.isHardwareAccelerated,
                                        profiles = profileLevels.map { it.profile }.distinct().take(64),
                                        levels = profileLevels.map { it.level }.distinct().take(64),
                                        maxChannels = caps.audioCapabilities?.runCatching { maxInputChannelCount }?.getOrNull() ?: 0,
                                    ),
                                )
                            }
                        }
                    }
            }

        // The codec field is derived from mimeType alone, so the key keeps one record per MIME
        // type, the first decoder in codec-list order. The 32 cap then applies to those unique
        // types.
        return DecodeCapabilities(
            containers = supportedContainers,
            videoDecoders = video.distinctBy { it.codec to it.mimeType }.take(32),
            audioDecoders = audio.distinctBy { it.codec to it.mimeType }.take(32),
        )
    }

    /**
     * Probes the sizes from [probeLadder] that the decoder supports, each with
     * the highest frame rate from the probed list that it supports at that
     * size. At most 64 sizes are reported.
     */
    private fun probeSizes(vc: MediaCodecInfo.VideoCapabilities?): List<VideoSizeSupport> {
        if (vc == null) return emptyList()
        val out = mutableListOf<VideoSizeSupport>()
        for ((w, h) in probeLadder()) {
            // The cap is checked before probing, though the 20-entry ladder never reaches 64.
            if (out.size >= 64) break
            // A call that throws counts as unsupported rather than aborting the probe.
            val sizeOk = runCatching { vc.isSizeSupported(w, h) }.getOrDefault(false)
            if (!sizeOk) continue
            // Highest listed frame rate supported at this size, or 0.0 if none.
            val rate = probedFrameRates.firstOrNull { fps ->
                runCatching { vc.areSizeAndRateSupported(w, h, fps) }.getOrDefault(false)
            } ?: 0.0
            // A size can be recorded with rate 0.0 when it fits but none of the listed frame rates
            // pass at that size.
            out.add(VideoSizeSupport(w, h, rate))
        }
        return out
    }

    /**
     * The input is lowercased again, so mixed-case callers get the same mapping. Unlisted types
     * fall back to the subtype with dashes and dots turned into underscores, for example
     * audio/g711-alaw becomes g711_alaw.
     */
    internal fun codecName(mime: String): String = when (mime.lowercase(Locale.ROOT)) {
        "video/avc" -> "h264"
        "video/hevc" -> "hevc"
        "video/x-vnd.on2.vp8" -> "vp8"
        "video/x-vnd.on2.vp9" -> "vp9"
        "video/av01" -> "av1"
        "audio/mp4a-latm" -> "aac"
        "audio/flac" -> "flac"
        "audio/opus" -> "opus"
        "audio/ac3" -> "ac3"
        "audio/eac3" -> "eac3"
        "audio/eac3-joc" -> "eac3_joc"
        "audio/mpeg" -> "mp3"
        else -> mime.substringAfter('/').replace('-', '_').replace('.', '_')
    }
}
