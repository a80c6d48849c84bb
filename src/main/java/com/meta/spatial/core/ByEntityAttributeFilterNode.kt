/*
 * Filter node that tests an entity-valued attribute against one entity; it appends that entity's
 * id to the builder's shared long list and records the id's position.
 */
package com.meta.spatial.core

public class ByEntityAttributeFilterNode(public val attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(AttributePrimitive.ENTITY.ordinal, attrId),
        filterBuilder,
    ) {
  internal fun withCondition(contEntityId: Long, contId: Int) {
    filterFunctionInfo!!.contId = contId
    filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
    filterBuilder.filterValues.longs.add(contEntityId)
  }
}
