/*
 * Holds a leaf condition's attrType and attrId; propId defaults to 0, and contId and
 * contValueIndex default to -1.
 */
package com.meta.spatial.core

class FilterFunctionInfo(
    val attrType: Int,
    val attrId: Int,
    var propId: Int = 0,
    var contId: Int = -1,
    var contValueIndex: Int = -1,
)
