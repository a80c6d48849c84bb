package com.meta.spatial.runtime

/**
 * Specifies the texture filter type.
 */
public enum class Filter(public val filter: Int) {
  /** Uses the nearest neighbor filtering algorithm. */
  NEAREST(0),

  /** Uses the linear filtering algorithm. */
  LINEAR(1),
}
