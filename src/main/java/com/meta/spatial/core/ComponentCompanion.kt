/*
 * Describes a component type: attribute names, keys, types, counts, key-to-index lookup and a
 * default factory. Most members default to empty arrays, 0 or -1. The string-key, enum-class and
 * metadata lookups throw unless overridden.
 */
package com.meta.spatial.core

interface ComponentCompanion {

  val id: Int

  fun attributeNames(): Array<String> = emptyArray()
  fun attributeKeys(): IntArray = intArrayOf()

  fun attributeTypeCounts(): IntArray = intArrayOf()

  val createDefaultInstance: () -> ComponentBase

  fun keyToIndex(key: Int): Int = -1
  fun keyStringToKeyIntMap(keyString: String): Int? {
    throw RuntimeException("keyStringToKeyIntMap not implemented")
  }

  fun attributeTypes(): IntArray = intArrayOf()

  fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
    throw RuntimeException("enumClassesMap not implemented")
  }

  fun attributeCount(): Int = 0

  fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
    throw RuntimeException("attributeMetaData not implemented")
  }

  fun dependents(): Array<Int> = arrayOf()
}
