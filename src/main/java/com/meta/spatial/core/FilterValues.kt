/*
 * Groups the int, long, float and string value lists a FilterBuilder collects.
 */
package com.meta.spatial.core

data class FilterValues(
    val ints: MutableList<Int>,
    val longs: MutableList<Long>,
    val floats: MutableList<Float>,
    val strings: MutableList<String>,
)
