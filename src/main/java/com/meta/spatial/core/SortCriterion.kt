/*
 * Holds one criterion's attribute id, property code and order; asc and desc set the order in
 * place.
 */
package com.meta.spatial.core

abstract class SortCriterion(
    val attrId: Int,
    var propCode: Int = 0,
    var sortOption: Int = 0,
) {
  fun asc(): SortCriterion {
    sortOption = SortOption.ASC.ordinal
    return this
  }

  fun desc(): SortCriterion {
    sortOption = SortOption.DESC.ordinal
    return this
  }
}
