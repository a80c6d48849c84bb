package com.meta.spatial.core

/**
 * Data class representing the properties of a boolean attribute.
 *
 * @param id The unique identifier of the boolean attribute.
 */
data class BooleanAttributeData(val id: Int)
