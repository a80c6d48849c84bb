/*
 * Callback that draws one entity's panel content through a stereo canvas scope.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

public fun interface StereoCanvasPanelRenderer {
  public fun render(entity: Entity, scope: StereoCanvasPanelScope)
}
