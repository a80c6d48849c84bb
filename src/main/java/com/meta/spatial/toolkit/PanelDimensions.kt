/*
 * Defines a component that stores one Vector2 attribute, dimensions, which defaults to 0.75 by 1.0
 * when no value is given. The companion object describes this component's schema to the component
 * framework. It gives the type id, the attribute key, the attribute's primitive type, its name,
 * and a factory for a default instance. Attribute lookup by key or by name resolves to slot 0,
 * which is the same slot that the dimensions property delegate reads and writes. Because the
 * schema has exactly one attribute, attributeCount, attributeNames and keyToIndex all have to
 * change together if another attribute is added.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector2Attribute
import com.meta.spatial.core.Vector2AttributeData

/**
 *
 * Override the width and height of the panel contextually. Used in controlling or overriding the
 * dimensions used when creating or updating a Panel's World Dimensions.
 * @hide
 */
class PanelDimensions(dimensions: Vector2 = Vector2(0.75f, 1.0f)) : ComponentBase() {
	 /**
	  * Kotlin runs initializers in declaration order, so this block runs before the dimensions
	  * delegate below is constructed.
	  */
	 init {
        // The layout size must equal the one attribute that attributeCount reports.
        initLayout(1);
    }
    /** @suppress */
    override fun typeID(): Int = id

    /** @hide */
    @Suppress("UNCHECKED_CAST")
    override fun companion(): ComponentCompanion = Companion

    /** @hide */
    override fun companionUnsafe(): ComponentCompanion = Companion

    /**
     * Schema metadata is shared by every instance of the component, and the framework reaches it
     * through companion() and companionUnsafe().
     */
    companion object : ComponentCompanion {
        /** @hide */
        override val id: Int = R.id.panel_dimensions_class
        /** @hide */
        val attributeTypeCounts_ = intArrayOf(0,0,2,0)
        /** @hide */
        val attributeKeys_ = intArrayOf(R.id.panel_dimensions_dimensions)
        /** @hide */
        val attributeTypes_ = intArrayOf(AttributePrimitive.VECTOR2.ordinal)
        /** @hide */
        val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf<Int, Class<out Enum<*>>>()
        /** @hide */
        val keyStringToKeyIntMap_: Map<String, Int> = mapOf("dimensions" to R.id.panel_dimensions_dimensions)
        /** @hide */
        val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(R.id.panel_dimensions_dimensions to Pair(RegisteredAttributeType.VECTOR2, "dimensions"))
        /** @hide */
        val attributeNames_ = arrayOf("dimensions")
        /** @hide */
        override val createDefaultInstance: () -> PanelDimensions = { -> PanelDimensions() }

        /** @suppress */
        override fun attributeNames(): Array<String> = attributeNames_
        /** @suppress @hide */
        override fun keyToIndex(key: Int): Int =
            when (key) {
                // Slot 0 is the index passed to the Vector2Attribute delegate; every other key
                // maps to -1, meaning the key is not part of this component.
                R.id.panel_dimensions_dimensions -> 0
                else -> -1
            }

        /** @suppress @hide */
        override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
        /** @suppress @hide */
        override fun attributeKeys(): IntArray = attributeKeys_
        /** @suppress @hide */
        override fun attributeTypes(): IntArray = attributeTypes_
        /** @suppress @hide */
        override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_
        /** @suppress @hide */
        override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
        /** @suppress @hide */
        override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
        /** @suppress @hide */
        override fun attributeCount(): Int = 1

        /** @hide */
        val dimensionsId = R.id.panel_dimensions_dimensions
        /** @hide */
        val dimensionsData = Vector2AttributeData(R.id.panel_dimensions_dimensions)
    }

    /** @hide */
    @get:Suppress("INAPPLICABLE_JVM_NAME")
    @set:Suppress("INAPPLICABLE_JVM_NAME")
    var dimensions by Vector2Attribute(dimensionsId, this, 0, dimensions)

    /** @hide */
    override var cachable: Boolean = CB_EnableCaching
}
