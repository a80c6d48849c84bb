/*
 * Describes one attribute: type, name, owning component id and optional enum class.
 */
package com.meta.spatial.core

internal data class AttributeInfo(
    val type: RegisteredAttributeType,
    val name: String,
    val componentId: Int,
    val enumClass: Class<out Enum<*>>? = null
)
