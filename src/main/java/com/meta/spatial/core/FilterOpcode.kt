/*
 * Maps the NOT, OR and AND operators to negative integer encodings.
 */
package com.meta.spatial.core

enum class FilterOpcode(val encoding: Int) {
  NOT(-2),
  OR(-3),
  AND(-4)
}
