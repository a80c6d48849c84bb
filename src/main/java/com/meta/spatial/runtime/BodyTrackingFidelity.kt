/*
 * Lists the body tracking fidelity levels, each carrying an integer index that starts at 1 rather
 * than 0.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.SpatialSDKExperimentalAPI

/** Represents available Body Tracking fidelities. */
@DoNotStrip
@SpatialSDKExperimentalAPI
public enum class BodyTrackingFidelity(public val index: Int) {
  LOW(1),
  HIGH(2)
}
