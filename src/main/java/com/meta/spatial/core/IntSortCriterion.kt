/*
 * Sort criterion naming an Int attribute by attrId.
 */
package com.meta.spatial.core

class IntSortCriterion(attrId: Int) : SortCriterion(attrId)
