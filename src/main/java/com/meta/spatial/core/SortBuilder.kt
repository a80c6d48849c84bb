package com.meta.spatial.core

/** Builder for sort configuration. */
class SortBuilder internal constructor() {
  private var take: Pair<Int, Int>? = null
  private val criteria = mutableListOf<SortCriterion>()

  fun with(init: SortCriteriaBuilder.() -> Unit): SortBuilder {
    val builder = SortCriteriaBuilder()
    builder.init()
    criteria.addAll(builder.build())
    return this
  }

  /**
   * A later call replaces the earlier offset and count, while with() appends criteria.
   */
  fun take(offset: Int, count: Int): SortBuilder {
    take = offset to count
    return this
  }

  /**
   * For example, take(10, 5) with one Int criterion and asc() gives [10, 5, 1, INT.ordinal,
   * attrId, 0, 0].
   */
  fun build(): IntArray {
    // Format:
    // [take_start, take_count, num_criteria, ...criteria]
    // Each criterion:
    // [criterion_type, attr_id(int), prop_code(int), option]

    val result = mutableListOf<Int>()

    // Add take info
    take?.let {
      result.add(it.first)
      result.add(it.second)
    }
        ?: run {
          result.add(0)
          result.add(0) // No take limit
        }

    // Add criteria count
    result.add(criteria.size)

    // Add each criterion
    criteria.forEach { criterion ->
      result.add(getSortCriterionCode(criterion))
      result.add(criterion.attrId)
      result.add(criterion.propCode)
      result.add(criterion.sortOption)
    }

    return result.toIntArray()
  }
}
