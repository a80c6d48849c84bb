/*
 * Data class carrying one Int id; equality and hashCode derive from it.
 */
package com.meta.spatial.core

public data class EnumAttributeData(
    val id: Int,
)
