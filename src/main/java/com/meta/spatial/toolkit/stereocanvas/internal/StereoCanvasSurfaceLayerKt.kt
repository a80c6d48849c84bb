/*
 * Builds the per-eye clip rectangles and total buffer size for a stereo surface layout. Mono uses
 * one per-eye-sized buffer for both eyes, side-by-side doubles the width, and top-bottom doubles
 * the height, placing the right eye in the second half.
 */
@file:JvmName("StereoCanvasSurfaceLayerKt")

package com.meta.spatial.toolkit.stereocanvas.internal

import android.graphics.Rect
import com.meta.spatial.toolkit.StereoCanvasLayout

/** Computes per-eye viewport [Rect]s and dimensions for the given [layout]. */
fun createViewportInfo(
    layout: StereoCanvasLayout,
    perEyeWidthPx: Int,
    perEyeHeightPx: Int,
): StereoCanvasViewportInfo {
  // require throws IllegalArgumentException on zero or negative sizes before any Rect is built.
  require(perEyeWidthPx > 0) { "perEyeWidthPx must be > 0." }
  require(perEyeHeightPx > 0) { "perEyeHeightPx must be > 0." }
  return when (layout) {
    // Both rects are identical, and mono drawing uses only leftEyeRect.
    StereoCanvasLayout.Mono ->
        StereoCanvasViewportInfo(
            layout = layout,
            fullWidthPx = perEyeWidthPx,
            fullHeightPx = perEyeHeightPx,
            leftEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
            rightEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
            perEyeWidthPx = perEyeWidthPx,
            perEyeHeightPx = perEyeHeightPx,
        )

    StereoCanvasLayout.SideBySide -> {
      // For example, 1024x1024 per eye gives a 2048x1024 buffer and a right rect of
      // (1024,0,2048,1024); Rect edges are exclusive, so the halves do not overlap.
      val fullWidthPx = perEyeWidthPx * 2
      StereoCanvasViewportInfo(
          layout = layout,
          fullWidthPx = fullWidthPx,
          fullHeightPx = perEyeHeightPx,
          // Left eye occupies the left half, right eye occupies the right half.
          leftEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
          rightEyeRect = Rect(perEyeWidthPx, 0, fullWidthPx, perEyeHeightPx),
          perEyeWidthPx = perEyeWidthPx,
          perEyeHeightPx = perEyeHeightPx,
      )
    }

    StereoCanvasLayout.TopBottom -> {
      // For example, 1024x512 per eye gives a 1024x1024 buffer and a right rect of
      // (0,512,1024,1024).
      val fullHeightPx = perEyeHeightPx * 2
      StereoCanvasViewportInfo(
          layout = layout,
          fullWidthPx = perEyeWidthPx,
          fullHeightPx = fullHeightPx,
          // Left eye occupies the top half, right eye occupies the bottom half.
          leftEyeRect = Rect(0, 0, perEyeWidthPx, perEyeHeightPx),
          rightEyeRect = Rect(0, perEyeHeightPx, perEyeWidthPx, fullHeightPx),
          perEyeWidthPx = perEyeWidthPx,
          perEyeHeightPx = perEyeHeightPx,
      )
    }
  }
}
