/*
 * Turns a sort criterion's concrete subtype into the ordinal of its matching AttributePrimitive,
 * the type code SortBuilder writes first in each criterion record.
 */
package com.meta.spatial.core

fun getSortCriterionCode(criterion: SortCriterion): Int {
  // Because the code is an enum ordinal, reordering AttributePrimitive changes it; an unlisted
  // subtype throws IllegalArgumentException.
  return when (criterion) {
    is IntSortCriterion -> AttributePrimitive.INT.ordinal
    is LongSortCriterion -> AttributePrimitive.LONG.ordinal
    is FloatSortCriterion -> AttributePrimitive.FLOAT.ordinal
    is StringSortCriterion -> AttributePrimitive.STRING.ordinal
    is Vector2SortCriterion -> AttributePrimitive.VECTOR2.ordinal
    is Vector3SortCriterion -> AttributePrimitive.VECTOR3.ordinal
    is Vector4SortCriterion -> AttributePrimitive.VECTOR4.ordinal
    is PoseSortCriterion -> AttributePrimitive.POSE.ordinal
    is EntitySortCriterion -> AttributePrimitive.ENTITY.ordinal
    is TimeSortCriterion -> AttributePrimitive.TIME.ordinal
    else -> throw IllegalArgumentException("Unknown sort criterion type for $criterion")
  }
}
