/*
 * Lists three performance levels, each carrying an Int value from 1 to 3.
 */
package com.meta.spatial.core

@SpatialSDKExperimentalAPI
public enum class PerformanceLevel(public val value: Int) {
  SUSTAINED_LOW(1),
  SUSTAINED_HIGH(2),
  BOOST_HINT(3),
}
