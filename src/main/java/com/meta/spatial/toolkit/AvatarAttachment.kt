/*
 * Defines an entity component that holds one string attribute, the avatar attachment "type", with
 * an empty string as the default. Its companion object gives the framework the attribute's key,
 * primitive type, name and metadata as single-entry tables. It also provides a factory for a
 * default instance. The instance property delegates to a StringAttribute in slot 0 of a one-slot
 * layout, so the key, the index and the layout size must stay consistent.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData

/** Component holding the type of an avatar attachment. */
class AvatarAttachment(type: String = "") : ComponentBase() {
  companion object : ComponentCompanion {
    override val id: Int = R.id.avatar_attachment_class

    /**
     * The entries sum to 1, which matches attributeCount() and the single key.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 0, 1)
    val attributeKeys_: IntArray = intArrayOf(R.id.avatar_attachment_type)
    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.STRING.ordinal)
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()
    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("type" to R.id.avatar_attachment_type)
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.avatar_attachment_type to Pair(RegisteredAttributeType.STRING, "type"))
    val attributeNames_: Array<String> = arrayOf("type")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * R.id.avatar_attachment_type maps to slot 0, matching the index given to typeAttr, and any
     * other key gives -1.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.avatar_attachment_type -> 0
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for any name except "type".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * The default instance has an empty type string.
     */
    override val createDefaultInstance: () -> AvatarAttachment = { AvatarAttachment() }

    val typeId: Int = R.id.avatar_attachment_type
    val typeData: StringAttributeData = StringAttributeData(typeId)

    override fun attributeCount(): Int = 1
  }

  override var cachable: Boolean = CB_EnableCaching

  /**
   * This runs before typeAttr is initialized, because Kotlin initializes in textual order, so the
   * one-slot layout exists when the attribute takes slot 0.
   */
  init {
    initLayout(1)
  }

  private val typeAttr: StringAttribute = StringAttribute(typeId, this, 0, type)
  /**
   * Through the `by` delegation, reading or assigning type calls typeAttr's getValue or setValue.
   */
  var type: String by typeAttr

  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion
}
