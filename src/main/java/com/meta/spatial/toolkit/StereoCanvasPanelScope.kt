/*
 * Describes what renderers draw with: panel geometry, per-eye pixel size and IPD. It offers calls
 * to clear, to draw the same image for both eyes, and to draw with a depth offset or a raw pixel
 * disparity.
 */
package com.meta.spatial.toolkit

import android.graphics.Canvas
import android.graphics.Color

public interface StereoCanvasPanelScope {
  public val layout: StereoCanvasLayout
  public val panelWidthMeters: Float
  public val panelDistanceMeters: Float
  public val ipdMeters: Float
  public val perEyeWidthPx: Int
  public val perEyeHeightPx: Int

  public fun clear(color: Int = Color.TRANSPARENT)

  public fun drawFlat(draw: Canvas.() -> Unit)

  public fun drawStereo(depthOffsetMeters: Float, draw: Canvas.() -> Unit)

  public fun drawStereoRaw(disparityPx: Float, draw: Canvas.() -> Unit)

  public companion object {
    @JvmStatic
    public var defaultStereoFallbackIpdMeters: Float = 0.063f
      set(value) {
        // A value of zero or less throws IllegalArgumentException and leaves the previous value in
        // place.
        require(value > 0f) { "defaultStereoFallbackIpdMeters must be > 0." }
        field = value
      }
  }
}
