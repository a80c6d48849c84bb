/*
 * Immutable data class holding a single Int id with generated equality.
 */
package com.meta.spatial.core

public data class EntityAttributeData(
    val id: Int,
)
