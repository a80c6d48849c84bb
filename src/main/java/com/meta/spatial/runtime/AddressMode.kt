package com.meta.spatial.runtime

/** This enumerates the possible ways texture coordinates can be addressed. */
public enum class AddressMode(public val mode: Int) {
  /**
   * Each entry carries an explicit mode value, so reordering entries leaves the numbers unchanged.
   */
  REPEAT(0),
  MIRRORED_REPEAT(1),
  CLAMP_TO_EDGE(2)
}
