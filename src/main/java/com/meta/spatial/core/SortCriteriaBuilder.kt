/*
 * Collects sort criteria inside a SortBuilder.with block: each by overload wraps the attribute's
 * id in the matching criterion subtype, appends it and returns it, so asc or desc can set its
 * order in place. Criteria keep call order, which becomes their order in the encoded sort.
 */
package com.meta.spatial.core

class SortCriteriaBuilder internal constructor() {
  private val criteria = mutableListOf<SortCriterion>()

  fun by(intData: IntAttributeData): IntSortCriterion {
    val criterion = IntSortCriterion(intData.id)
    // Added before returning, so a criterion counts even if asc or desc is never called; it then
    // keeps option 0, which is ASC's ordinal.
    criteria.add(criterion)
    return criterion
  }

  fun by(longData: LongAttributeData): LongSortCriterion {
    val criterion = LongSortCriterion(longData.id)
    criteria.add(criterion)
    return criterion
  }

  fun by(floatData: FloatAttributeData): FloatSortCriterion {
    val criterion = FloatSortCriterion(floatData.id)
    criteria.add(criterion)
    return criterion
  }

  fun by(stringData: StringAttributeData): StringSortCriterion {
    val criterion = StringSortCriterion(stringData.id)
    criteria.add(criterion)
    return criterion
  }

  fun by(vec2Data: Vector2AttributeData): Vector2SortCriterion {
    val criterion = Vector2SortCriterion(vec2Data.id)
    criteria.add(criterion)
    return criterion
  }

  fun by(vec3Data: Vector3AttributeData): Vector3SortCriterion {
    val criterion = Vector3SortCriterion(vec3Data.id)
    criteria.add(criterion)
    return criterion
  }

  fun by(vec4Data: Vector4AttributeData): Vector4SortCriterion {
    val criterion = Vector4SortCriterion(vec4Data.id)
    criteria.add(criterion)
    return criterion
  }

  fun by(poseData: PoseAttributeData): PoseSortCriterion {
    val criterion = PoseSortCriterion(poseData.id)
    criteria.add(criterion)
    return criterion
  }

  /**
   * Internal, so only this module can sort by time attributes.
   */
  internal fun by(timeData: TimeAttributeData): TimeSortCriterion {
    val criterion = TimeSortCriterion(timeData.id)
    criteria.add(criterion)
    return criterion
  }

  /**
   * Returns the list itself, not a copy; SortBuilder copies it out with addAll.
   */
  fun build(): List<SortCriterion> = criteria
}
