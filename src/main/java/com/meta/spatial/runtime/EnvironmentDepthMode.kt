package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip

/**
 * Each constant has an explicit index. Keep the values unique and unchanged.
 */
@DoNotStrip
public enum class EnvironmentDepthMode(public val index: Int) {
  /** Disables environment depth information. */
  OFF(0),

  /** Enables environment depth for occlusion. */
  OCCLUSION(1),

  TEXTURE_ONLY(2),
}
