/*
 * Subclass of SortCriterion that only forwards attrId to its constructor.
 */
package com.meta.spatial.core

public class EntitySortCriterion(attrId: Int) : SortCriterion(attrId)
