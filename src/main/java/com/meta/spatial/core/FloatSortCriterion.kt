/*
 * Sort criterion naming a Float attribute by attrId.
 */
package com.meta.spatial.core

class FloatSortCriterion(attrId: Int) : SortCriterion(attrId)
