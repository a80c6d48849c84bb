/*
 * Defines an entity component carrying a single string attribute, name, which defaults to "n/a",
 * along with a companion that registers its key, name and primitive type with the component
 * framework. NamedLoader builds it from an XML name attribute. The companion tables, keyToIndex
 * and the StringAttribute delegate all refer to slot 0.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

class Named(
    name: String = "n/a",
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  companion object Companion : ComponentCompanion {
    override fun attributeNames(): Array<String> =
        attributeNames_

    /**
     * Only named_name maps to slot 0; any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.named_name -> 0
          else -> -1
        }

    override fun attributeCount(): Int = 1

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override val createDefaultInstance: () -> Named = { Named() }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> =
        enumClassesMap_

    override val id: Int get() = namedTypeId

    /**
     * Returns null for any name other than "name".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    private val namedTypeId = R.id.named_class

    val nameId = R.id.named_name
    val nameData = StringAttributeData(nameId)

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.named_name to Pair(RegisteredAttributeType.STRING, "name"))

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("name" to R.id.named_name)

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val attributeNames_: Array<String> = arrayOf("name")

    val attributeTypes_ = intArrayOf(AttributePrimitive.STRING.ordinal)

    val attributeKeys_ = intArrayOf(R.id.named_name)

    /**
     * The one STRING attribute is tallied in the fourth slot; the other counts stay 0.
     */
    val attributeTypeCounts_ = intArrayOf(0, 0, 0, 1)
  }

  init {
    // Runs before the name delegate is created and allocates exactly one slot, matching
    // attributeCount.
    this.initLayout(1)
  }

  var name by StringAttribute(nameId, this, 0, name)

  override fun typeID(): Int = namedTypeId

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
