/*
 * Selects which Pose field a sort criterion on attribute attrId orders by, and stores the choice
 * in propCode.
 */
package com.meta.spatial.core

class PoseSortCriterion(attrId: Int) : SortCriterion(attrId) {

  fun byPositionX(): PoseSortCriterion {
    // Codes 0–2 select position x, y and z, and codes 3–6 select orientation w, x, y and z. Each
    // method returns this, so the last call in a chain wins.
    propCode = 0
    return this
  }

  fun byPositionY(): PoseSortCriterion {
    propCode = 1
    return this
  }

  fun byPositionZ(): PoseSortCriterion {
    propCode = 2
    return this
  }

  fun byOrientationW(): PoseSortCriterion {
    propCode = 3
    return this
  }

  fun byOrientationX(): PoseSortCriterion {
    propCode = 4
    return this
  }

  fun byOrientationY(): PoseSortCriterion {
    propCode = 5
    return this
  }

  fun byOrientationZ(): PoseSortCriterion {
    propCode = 6
    return this
  }
}
