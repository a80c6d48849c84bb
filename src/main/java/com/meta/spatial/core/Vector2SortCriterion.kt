/*
 * byX and byY select the axis through propCode 0 or 1 and return this for chaining.
 */
package com.meta.spatial.core

class Vector2SortCriterion(attrId: Int) : SortCriterion(attrId) {
  fun byX(): Vector2SortCriterion {
    propCode = 0
    return this
  }

  fun byY(): Vector2SortCriterion {
    propCode = 1
    return this
  }
}
