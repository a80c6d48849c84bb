/*
 * Bundles a query's IntArray with optional sort and typed filter arrays; data-class equals
 * compares these arrays by reference.
 */
package com.meta.spatial.core

internal data class BuiltQuery(
    var fullList: IntArray,
    var sortList: IntArray?,
    var filterList: IntArray?,
    var filterIntList: IntArray?,
    var filterLongList: LongArray?,
    var filterFloatList: FloatArray?,
    var filterStringList: Array<String>?,
)
