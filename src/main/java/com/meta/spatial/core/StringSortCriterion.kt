package com.meta.spatial.core

class StringSortCriterion(attrId: Int) : SortCriterion(attrId) {
  /** Sort strings case-insensitive by ascending */
  fun ascCaseInsensitive(): StringSortCriterion {
    // Sends the enum ordinal, so reordering SortOption constants changes the value sent. Returns
    // this for chaining.
    sortOption = SortOption.ASC_CASE_INSENSITIVE.ordinal
    return this
  }

  /** Sort strings case-insensitive by descending */
  fun descCaseInsensitive(): StringSortCriterion {
    sortOption = SortOption.DESC_CASE_INSENSITIVE.ordinal
    return this
  }
}
