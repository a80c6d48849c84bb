package com.meta.spatial.core

/** Types of filter value allowed. */
enum class FilterValueType {
  /**
   * One entry for each list held in FilterValues.
   */
  INT,
  LONG,
  FLOAT,
  STRING,
}
