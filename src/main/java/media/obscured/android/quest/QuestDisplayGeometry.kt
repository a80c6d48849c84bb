package media.obscured.android.quest

import kotlin.math.sqrt

/** Immutable screen size in meters. */
internal data class QuestScreenDimensions(
    val width: Float,
    val height: Float
)

/** Maximum texture size used for fullscreen video on Quest. */
internal const val QUEST_VIDEO_TEXTURE_LONG_EDGE = 2560

/** Smallest texture edge that keeps extremely narrow or wide media usable. */
internal const val QUEST_VIDEO_TEXTURE_MIN_EDGE = 256

/** Default long screen edge. */
internal const val QUEST_DEFAULT_SCREEN_EDGE_METERS = 3.2f

/** Long screen edge used on reset, slightly smaller than the default. */
internal const val QUEST_RESET_SCREEN_EDGE_METERS = 2.56f

/** Smallest supported long edge. */
internal const val QUEST_MIN_SCREEN_EDGE_METERS = 1.6f

/** Largest supported long edge. */
internal const val QUEST_MAX_SCREEN_EDGE_METERS = 12.8f

/** Limits of the screen scale. */
internal const val QUEST_MIN_SCREEN_SCALE = 0.5f
internal const val QUEST_MAX_SCREEN_SCALE = 4.0f

/**
 * Convert media aspect into exact screen dimensions using one long edge. Nonfinite aspects and
 * aspects outside 0.05..20 fall back to 16:9; the long edge is clamped to the supported range.
 */
internal fun questScreenDimensions(
    aspectRatio: Float,
    longEdgeMeters: Float
): QuestScreenDimensions {
    val safeAspect = aspectRatio
        .takeIf { it.isFinite() && it in 0.05f..20f }
        ?: (16f / 9f)
    val clampedLongEdge = longEdgeMeters.coerceIn(
        QUEST_MIN_SCREEN_EDGE_METERS,
        QUEST_MAX_SCREEN_EDGE_METERS
    )
    return if (safeAspect >= 1f) {
        QuestScreenDimensions(
            width = clampedLongEdge,
            height = clampedLongEdge / safeAspect
        )
    } else {
        QuestScreenDimensions(
            width = clampedLongEdge * safeAspect,
            height = clampedLongEdge
        )
    }
}

internal data class QuestTextureSize(val width: Int, val height: Int)

/**
 * Calculate a display-resolution-safe decoder output while preserving the media aspect.
 */
internal fun questVideoTextureSize(aspectRatio: Float): QuestTextureSize {
    val safeAspect = aspectRatio
        .takeIf { it.isFinite() && it in 0.05f..20f }
        ?: (16f / 9f)
    /**
     * The short edge is the long edge divided by the larger of the aspect and its inverse: 16:9
     * gives 2560 / 1.78 = 1440, while an aspect of 20 gives 128, raised to the 256 floor.
     */
    val shortEdge = (
        QUEST_VIDEO_TEXTURE_LONG_EDGE /
            maxOf(safeAspect, 1f / safeAspect)
        ).toInt().coerceIn(
            QUEST_VIDEO_TEXTURE_MIN_EDGE,
            QUEST_VIDEO_TEXTURE_LONG_EDGE
        )

    return if (safeAspect >= 1f) {
        QuestTextureSize(
            width = evenTextureEdge(QUEST_VIDEO_TEXTURE_LONG_EDGE),
            height = evenTextureEdge(shortEdge)
        )
    } else {
        QuestTextureSize(
            width = evenTextureEdge(shortEdge),
            height = evenTextureEdge(QUEST_VIDEO_TEXTURE_LONG_EDGE)
        )
    }
}

/**
 * Rounds down to an even value, then never below 256; 1071 becomes 1070.
 */
private fun evenTextureEdge(value: Int): Int =
    (value - value % 2).coerceAtLeast(QUEST_VIDEO_TEXTURE_MIN_EDGE)

/** Preserve displayed area while changing aspect, keeping the user's chosen size. */
internal fun questLongEdgePreservingArea(
    previous: QuestScreenDimensions,
    nextAspectRatio: Float
): Float {
    val pixelArea = previous.width * previous.height
    // A zero, negative or nonfinite previous size falls back to the default edge instead of
    // producing zero or NaN.
    if (!pixelArea.isFinite() || pixelArea <= 0f) return QUEST_DEFAULT_SCREEN_EDGE_METERS

    val safeAspect = nextAspectRatio
        .takeIf { it.isFinite() && it in 0.05f..20f }
        ?: (16f / 9f)
    // The long edge L satisfies area = L² / a for landscape and L² · a for portrait, so L =
    // sqrt(area · max(a, 1/a)). A 3.2 × 1.8 screen (5.76 m²) moving to 4:3 gets sqrt(7.68) ≈ 2.77.
    val widthForUnitHeight = if (safeAspect >= 1f) safeAspect else 1f / safeAspect
    return sqrt((pixelArea * widthForUnitHeight).toDouble())
        .toFloat()
        .coerceIn(QUEST_MIN_SCREEN_EDGE_METERS, QUEST_MAX_SCREEN_EDGE_METERS)
}

internal const val QUEST_ANCHOR_DISTANCE_METERS = 2.6f
internal const val QUEST_CONTROLS_CONTENT_HEIGHT_DP = 558f

/** Ratio of the library content height to the controls content height. */
internal const val QUEST_CONTROLS_CONTENT_VERTICAL_SCALE = 1.6129032f
internal const val QUEST_CONTROLS_ENLARGEMENT = 1.2f
/**
 * Equals the 2.4 library width times 0.8, the factor used by questAttachedControlScale.
 */
internal const val QUEST_CONTROLS_WIDTH_METERS = 1.9200001f
internal const val QUEST_LIBRARY_CONTENT_HEIGHT_DP = 900f
internal const val QUEST_LIBRARY_WIDTH_METERS = 2.4f
internal const val QUEST_LIBRARY_HEIGHT_METERS = 1.5f

/**
 * Content height of the controls: at least the default height, at least 600dp in advanced mode,
 * and the measured height when it is finite and positive.
 */
internal fun questControlContentHeightDp(measuredDp: Float, advanced: Boolean): Float {
    // A nonfinite or nonpositive measurement counts as 0, so the result is then 558, or 600 in
    // advanced mode.
    val requestedHeight = measuredDp.takeIf { it.isFinite() && it > 0f } ?: 0f
    val advancedFloor = if (advanced) 600f else 0f
    return maxOf(QUEST_CONTROLS_CONTENT_HEIGHT_DP, advancedFloor, requestedHeight)
}

/** Scale of the controls' parent; 1 when the scale is not applied to the hierarchy. */
internal fun questControlParentScale(videoScale: Float, scaleHierarchyApplied: Boolean): Float {
    return if (scaleHierarchyApplied) videoScale.coerceAtLeast(0.01f) else 1f
}

/**
 * When the parent applies its scale, the net scale stays 0.8 for any video scale of at least 0.01.
 */
internal fun questAttachedControlScale(
    videoScale: Float,
    scaleHierarchyApplied: Boolean
): Float = 0.8f / questControlParentScale(videoScale, scaleHierarchyApplied)

/** Stretch the controls' physical surface to the measured control cluster. */
internal fun questAttachedControlHeightScale(
    videoScale: Float,
    contentHeightDp: Float,
    scaleHierarchyApplied: Boolean
): Float =
    questControlPhysicalHeight(contentHeightDp) / QUEST_LIBRARY_HEIGHT_METERS /
        questControlParentScale(videoScale, scaleHierarchyApplied)

/** Keep the same small physical gap when Quest reports a scale but does not apply the hierarchy. */
internal fun questVisibleControlsGap(
    baseVideoHeightMeters: Float,
    videoScale: Float,
    scaleHierarchyApplied: Boolean
): Float {
    val safeVideoScale = videoScale.coerceAtLeast(0.01f)
    // Without the hierarchy, scale 0.5 and base height 1.8 give 0.015 + 0.45 = 0.465, so the
    // visible gap clamps to 0.17; scales above 1 make the second term negative.
    val previousGap = if (scaleHierarchyApplied) {
        QUEST_PREVIOUS_CONTROLS_GAP_METERS
    } else {
        // With a non-hierarchical Quest implementation, base-local gap/safeScale becomes
        // videoScale * that value in conventional app-display space.
        QUEST_PREVIOUS_CONTROLS_GAP_METERS / safeVideoScale +
            baseVideoHeightMeters / 2f * (1f - safeVideoScale)
    }
    // With the hierarchy applied this is 0.0075 + 0.001875 = 0.009375, halved to about 0.0047, so
    // the result is always the 0.02 minimum.
    val visibleGap = previousGap + QUEST_CONTROLS_GAP_METERS
    return (visibleGap / 2f).coerceIn(
        QUEST_MIN_VISIBLE_CONTROLS_GAP_METERS,
        QUEST_MAX_VISIBLE_CONTROLS_GAP_METERS
    )
}

/**
 * Equals questControlPhysicalHeight(558): 558 / 900 × 1.2 = 0.744.
 */
internal const val QUEST_CONTROLS_HEIGHT_METERS = 0.744f
internal const val QUEST_CONTROLS_HALF_HEIGHT_METERS = 0.372f

/**
 * Gap of the earlier controls layout. Retained when Quest provides a screen scale but does not
 * apply the parent transform to the exposed entity hierarchy.
 */
internal const val QUEST_PREVIOUS_CONTROLS_GAP_METERS = 0.0075f

// Base gap between the video and the controls.
internal const val QUEST_CONTROLS_GAP_METERS = 0.001875f

internal const val QUEST_MIN_VISIBLE_CONTROLS_GAP_METERS = 0.02f
internal const val QUEST_MAX_VISIBLE_CONTROLS_GAP_METERS = 0.17f

/** Physical height in meters of controls content with the given height in dp. */
internal fun questControlPhysicalHeight(contentHeightDp: Float): Float =
    contentHeightDp / QUEST_LIBRARY_CONTENT_HEIGHT_DP * QUEST_CONTROLS_ENLARGEMENT

/**
 * Distance from the video's center to the controls' center: the video's half-height, the
 * requested visible gap and the controls' half-height.
 */
internal fun questControlDrop(
    videoHeightMeters: Float,
    controlsHeightMeters: Float = QUEST_CONTROLS_HEIGHT_METERS,
    visibleGapMeters: Float = QUEST_CONTROLS_GAP_METERS
): Float = videoHeightMeters / 2f + visibleGapMeters + controlsHeightMeters / 2f

/** Convert the measured XR parent scale into a local transform under the attached controls. */
internal fun questControlLocalDrop(
    videoHeightMeters: Float,
    controlsHeightMeters: Float,
    videoScale: Float,
    scaleHierarchyApplied: Boolean,
    visibleGapMeters: Float = QUEST_CONTROLS_GAP_METERS
): Float =
    questControlDrop(videoHeightMeters, controlsHeightMeters, visibleGapMeters) /
        questControlParentScale(videoScale, scaleHierarchyApplied)

/** Hide docked controls once playback has started while the player still has focus. */
internal fun shouldHideQuestControls(
    playerScreen: Boolean,
    playing: Boolean,
    focused: Boolean,
    requiresAttention: Boolean
): Boolean = playerScreen && playing && focused && !requiresAttention

/**
 * Convert size, rotation and pixel-aspect ratio into a display aspect. Invalid input or an aspect
 * outside 0.05..20 falls back to 16:9.
 */
internal fun questDisplayAspectRatio(
    width: Int,
    height: Int,
    rotationDegrees: Int = 0,
    pixelWidthHeightRatio: Float = 1f
): Float {
    if (width <= 0 || height <= 0) return 16f / 9f
    if (!pixelWidthHeightRatio.isFinite() || pixelWidthHeightRatio <= 0f) return 16f / 9f
    // mod keeps negative rotations nonnegative, so -90 is treated like 270; 1920 × 1080 rotated 90
    // gives 0.5625.
    val needsRotation = rotationDegrees.mod(360) in setOf(90, 270)
    // The pixel ratio stretches stored pixels: 1440 × 1080 at 4/3 gives 1920 / 1080 ≈ 1.78.
    val aspect = width * pixelWidthHeightRatio / height
    return (if (needsRotation) 1f / aspect else aspect)
        .takeIf { it.isFinite() && it in 0.05f..20f }
        ?: (16f / 9f)
}
