/*
 * Maps integer runtime ids to names: 0 is Horizon, 1 is MHE, and any other value returns Other
 * instead of throwing.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/** @suppress */
@SpatialSDKExperimentalAPI
@DoNotStrip
enum class GraphicsRuntimeName {
  Horizon,
  MHE,
  Other;

  companion object {
    fun fromValue(value: Int): GraphicsRuntimeName {
      return when (value) {
        0 -> {
          Horizon
        }
        1 -> {
          MHE
        }
        else -> {
          Other
        }
      }
    }
  }
}
