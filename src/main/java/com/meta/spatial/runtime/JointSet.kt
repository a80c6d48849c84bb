/*
 * Each constant carries a fixed integer index, exposed as index and separate from its ordinal.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/** @suppress */
@SpatialSDKExperimentalAPI
@DoNotStrip
enum class JointSet(val index: Int) {
  DEFAULT(0),
  FULL_BODY(1000274000);
}
