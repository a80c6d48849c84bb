/*
 * Builds a filter node for a map attribute that tests a key condition. withConditionKey sets the
 * comparison id, records the key's primitive type, and appends the key to the builder's list for
 * that type, keeping the key's index there.
 */
package com.meta.spatial.core

/**
 * Internal class representing a map filtering node.
 *
 * @param KeyType The key type.
 * @param ValueType The value type.
 */
class ByMapFilterNode<KeyType, ValueType>(val attrId: Int, filterBuilder: FilterBuilder) :
    FilterNode(
        FilterNodeType.FILTER,
        FilterFunctionInfo(AttributePrimitive.MAP.ordinal, attrId),
        filterBuilder,
    ) {

  internal fun withConditionKey(value: KeyType, contId: Int) {
    filterFunctionInfo!!.contId = contId
    if (value is String) {
      filterFunctionInfo!!.propId = AttributePrimitive.STRING.ordinal
      // The index is read before the add, so it is the new entry's position: a list holding two
      // strings gives index 2.
      filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.strings.size
      filterBuilder.filterValues.strings.add(value)
    } else if (value is Int) {
      filterFunctionInfo!!.propId = AttributePrimitive.INT.ordinal
      filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.ints.size
      filterBuilder.filterValues.ints.add(value)
    } else if (value is Long) {
      filterFunctionInfo!!.propId = AttributePrimitive.LONG.ordinal
      filterFunctionInfo!!.contValueIndex = filterBuilder.filterValues.longs.size
      filterBuilder.filterValues.longs.add(value)
    } else {
      // contId is already set by now, but no value has been appended.
      throw IllegalArgumentException("Unsupported key type for ExperimentalMapAttribute")
    }
  }
}
