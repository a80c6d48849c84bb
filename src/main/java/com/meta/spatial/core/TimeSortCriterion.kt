/*
 * Passes an attribute id straight to SortCriterion and adds no behaviour of its own.
 */
package com.meta.spatial.core

public class TimeSortCriterion(attrId: Int) : SortCriterion(attrId)
