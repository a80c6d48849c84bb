/*
 * Names the two depth-write modes, each paired with a fixed integer encoding.
 */
package com.meta.spatial.runtime

enum class DepthWrite(val encoding: Int) {
  ENABLE(1),
  DISABLE(2);
}
