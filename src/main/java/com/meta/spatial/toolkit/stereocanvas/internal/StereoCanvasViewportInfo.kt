package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Rect
import com.meta.spatial.toolkit.StereoCanvasLayout

/**
 * Renderer-owned description of the current StereoCanvasPanel Surface buffer layout.
 *
 * We assume the renderer provides one of:
 * - mono
 * - side-by-side (SBS)
 * - top-bottom (TB)
 *
 * For SBS/TB, `perEyeWidthPx/perEyeHeightPx` are the per-eye dimensions and
 * `fullWidthPx/fullHeightPx` are the total Surface buffer dimensions.
 */
data class StereoCanvasViewportInfo(
    val layout: StereoCanvasLayout,
    val fullWidthPx: Int,
    val fullHeightPx: Int,
    val leftEyeRect: Rect,
    val rightEyeRect: Rect,
    val perEyeWidthPx: Int,
    val perEyeHeightPx: Int,
)
