/*
 * Sort criterion naming a Long attribute by attrId.
 */
package com.meta.spatial.core

class LongSortCriterion(attrId: Int) : SortCriterion(attrId)
