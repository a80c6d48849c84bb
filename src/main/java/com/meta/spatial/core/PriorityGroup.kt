/*
 * Three groups, with ordinal order following the declaration: EARLY, NORMAL, LATE.
 */
package com.meta.spatial.core

enum class PriorityGroup {
  EARLY,
  NORMAL,
  LATE,
}
