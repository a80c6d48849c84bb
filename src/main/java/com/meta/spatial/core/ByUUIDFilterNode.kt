/*
 * Represents UUID equality as an AND node whose two leaf children each compare one 64-bit half
 * held in the builder's long list.
 */
package com.meta.spatial.core

class ByUUIDFilterNode(
    attrId: Int,
    filterNodeType: FilterNodeType = FilterNodeType.FILTER,
    filterBuilder: FilterBuilder,
) :
    FilterNode(
        filterNodeType,
        FilterFunctionInfo(
            attrType = AttributePrimitive.UUID.ordinal,
            attrId = attrId,
        ),
        filterBuilder = filterBuilder,
    ) {

  /**
   * Requires left to be set; marks it as property 0 with condition 0 and appends the argument,
   * recording its list index.
   */
  internal fun setMsb(lsb: Long) {
    if (left == null) throw IllegalStateException("Illegal filter node state")

    left?.filterFunctionInfo!!.propId = 0
    left?.filterFunctionInfo!!.contId = 0
    left?.filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(lsb)
  }

  /**
   * Same for right, as property 1.
   */
  internal fun setLsb(msb: Long) {
    if (right == null) throw IllegalStateException("Illegal filter node state")

    right?.filterFunctionInfo!!.propId = 1
    right?.filterFunctionInfo!!.contId = 0
    right?.filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(msb)
  }
}
