/*
 * Holds a built filter program and its typed argument arrays, which a cached query hands to the
 * data model to create a filter handle.
 */
package com.meta.spatial.core

@SpatialSDKExperimentalAPI
class CachedQueryFilterData(
    val filterList: IntArray?,
    val filterIntList: IntArray?,
    val filterLongList: LongArray?,
    val filterFloatList: FloatArray?,
    val filterStringList: Array<String>?,
) {
  companion object {
    /**
     * An empty built filter is stored as null, so CachedQuery never creates a filter handle for
     * it.
     */
    fun fromBuilder(builder: FilterBuilder): CachedQueryFilterData =
        CachedQueryFilterData(
            filterList = builder.build().let { if (it.isEmpty()) null else it },
            filterIntList = builder.intArray,
            filterLongList = builder.longArray,
            filterFloatList = builder.floatArray,
            filterStringList = builder.stringArray,
        )
  }
}
