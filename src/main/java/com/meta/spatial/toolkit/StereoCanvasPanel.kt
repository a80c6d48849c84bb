/*
 * Converts a stereo canvas layout into the panel's StereoMode and full texture size, and reads a
 * panel shape's width in meters. SideBySide doubles the width, TopBottom doubles the height, and
 * Mono keeps the per-eye size. For example, 1024x768 per eye gives 2048x768 side by side and
 * 1024x1536 top to bottom. Shapes other than quad or cylinder report a width of 0.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.StereoMode

@PublishedApi
internal fun MediaPanelShapeOptions.widthInMeters(): Float =
    when (this) {
      is QuadShapeOptions -> width
      is CylinderShapeOptions -> width
      else -> 0f
    }

@PublishedApi
internal fun StereoCanvasLayout.toStereoMode(): StereoMode =
    when (this) {
      StereoCanvasLayout.Mono -> StereoMode.None
      StereoCanvasLayout.SideBySide -> StereoMode.LeftRight
      StereoCanvasLayout.TopBottom -> StereoMode.UpDown
    }

@PublishedApi
internal fun StereoCanvasLayout.fullWidthPx(perEyeWidthPx: Int): Int =
    when (this) {
      StereoCanvasLayout.Mono,
      StereoCanvasLayout.TopBottom,
      -> perEyeWidthPx
      StereoCanvasLayout.SideBySide -> perEyeWidthPx * 2
    }

@PublishedApi
internal fun StereoCanvasLayout.fullHeightPx(perEyeHeightPx: Int): Int =
    when (this) {
      StereoCanvasLayout.Mono,
      StereoCanvasLayout.SideBySide,
      -> perEyeHeightPx
      StereoCanvasLayout.TopBottom -> perEyeHeightPx * 2
    }
