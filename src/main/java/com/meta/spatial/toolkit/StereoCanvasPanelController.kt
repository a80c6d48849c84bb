/*
 * Lets callers redraw a stereo canvas panel at any time by passing a draw block to its surface
 * layer, and returns that layer's Boolean result.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.toolkit.stereocanvas.internal.StereoCanvasSurfaceLayer

public class StereoCanvasPanelController
internal constructor(
    private val stereoCanvasSurfaceLayer: StereoCanvasSurfaceLayer,
) {
  public fun requestRender(render: StereoCanvasPanelScope.() -> Unit): Boolean {
    return stereoCanvasSurfaceLayer.withCanvas(render)
  }
}
