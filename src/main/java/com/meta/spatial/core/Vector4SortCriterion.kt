package com.meta.spatial.core

/**
 * Chainable selectors set propCode to choose the sorted component, returning this: 0 for x, 1 for
 * y, 2 for z, 3 for w.
 */
class Vector4SortCriterion(attrId: Int) :
    SortCriterion(attrId) {
  fun byX(): Vector4SortCriterion {
    this.propCode = 0
    return this
  }

  fun byY(): Vector4SortCriterion {
    this.propCode = 1
    return this
  }

  fun byZ(): Vector4SortCriterion {
    this.propCode = 2
    return this
  }

  fun byW(): Vector4SortCriterion {
    this.propCode = 3
    return this
  }
}
