/*
 * Gives each semantic type a fixed integer id, with Unknown as -1.
 */
package com.meta.spatial.runtime

enum class SemanticType(val id: Int) {
  Unknown(-1),
  None(0),
  Select(1),
  Grab(2),
  Scroll(3),
}
