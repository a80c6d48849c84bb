/*
 * Chainable selectors set propCode to choose the sorted component: 0 for x, 1 for y, 2 for z.
 */
package com.meta.spatial.core

class Vector3SortCriterion(attrId: Int) :
    SortCriterion(attrId) {
  fun byX(): Vector3SortCriterion {
    this.propCode = 0
    return this
  }

  fun byY(): Vector3SortCriterion {
    this.propCode = 1
    return this
  }

  fun byZ(): Vector3SortCriterion {
    this.propCode = 2
    return this
  }
}
