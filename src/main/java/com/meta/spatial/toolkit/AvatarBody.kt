/*
 * Defines a data-model component that links an avatar to four entities (head, left hand, right
 * hand, root) and carries a player-controlled flag. Each property is delegated to an attribute
 * object bound to a fixed slot from 0 to 4. The companion describes those same five attributes
 * through parallel tables (keys, types, names, metadata and string lookup), all listed in one
 * order. Adding or reordering an attribute therefore means updating the slot index, initLayout,
 * keyToIndex, attributeCount and every table together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityAttribute
import com.meta.spatial.core.EntityAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class AvatarBody @JvmOverloads constructor(
    head: Entity = Entity.nullEntity(),
    leftHand: Entity = Entity.nullEntity(),
    rightHand: Entity = Entity.nullEntity(),
    root: Entity = Entity.nullEntity(),
    isPlayerControlled: Boolean = false,
) : ComponentBase() {

  override var cachable: Boolean = CB_EnableCaching

  init {
    // Kotlin runs init blocks and property initializers in declaration order, so this layout of
    // five slots is set up before the delegates below are created. The count matches
    // attributeCount() and the slot indices 0 to 4.
    initLayout(5)
  }

  /**
   * The third argument is the slot index, which must match what keyToIndex returns for the same
   * key. The last argument is the initial value, which defaults to the null entity.
   */
  var head: Entity by EntityAttribute(headId, this, 0, head)
  var leftHand: Entity by EntityAttribute(leftHandId, this, 1, leftHand)
  var rightHand: Entity by EntityAttribute(rightHandId, this, 2, rightHand)
  var root: Entity by EntityAttribute(rootId, this, 3, root)
  var isPlayerControlled: Boolean by BooleanAttribute(isPlayerControlledId, this, 4, isPlayerControlled)

  override fun typeID(): Int = id

  companion object : ComponentCompanion {
    override val id: Int = R.id.avatar_body_class
    override val createDefaultInstance: () -> AvatarBody = { AvatarBody() }
    override fun attributeNames(): Array<String> = attributeNames_
    /**
     * Maps an attribute key to its slot, for example rootId gives 3.
     */
    override fun keyToIndex(key: Int): Int {
      when (key) {
        headId -> return 0
        leftHandId -> return 1
        rightHandId -> return 2
        rootId -> return 3
        isPlayerControlledId -> return 4
      }
      // Any key not listed above, including keys from other components, gives -1.
      return -1
    }
    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_
    override fun attributeKeys(): IntArray = attributeKeys_
    override fun attributeTypes(): IntArray = attributeTypes_
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_
    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_
    /**
     * Lookup is by exact property name, so "head" gives headId, while an unknown or differently
     * cased name gives null.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]
    override fun attributeCount(): Int = 5

    val headId: Int = R.id.avatar_body_head
    val leftHandId: Int = R.id.avatar_body_left_hand
    val rightHandId: Int = R.id.avatar_body_right_hand
    val rootId: Int = R.id.avatar_body_root
    val isPlayerControlledId: Int = R.id.avatar_body_is_player_controlled

    val attributeTypeCounts_ = intArrayOf(1, 4, 0, 0)

    val attributeKeys_ = intArrayOf(headId, leftHandId, rightHandId, rootId, isPlayerControlledId)

    val attributeTypes_ = intArrayOf(AttributePrimitive.ENTITY.ordinal, AttributePrimitive.ENTITY.ordinal
        , AttributePrimitive.ENTITY.ordinal, AttributePrimitive.ENTITY.ordinal, AttributePrimitive.INT.ordinal)

    val attributeNames_ = arrayOf("head", "leftHand", "rightHand", "root", "isPlayerControlled")

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    val keyStringToKeyIntMap_ = mapOf("head" to headId, "leftHand" to leftHandId, "rightHand" to rightHandId
        , "root" to rootId, "isPlayerControlled" to isPlayerControlledId)

    val attrMetaData_ = mapOf(headId to Pair(RegisteredAttributeType.ENTITY, "head")
        , leftHandId to Pair(RegisteredAttributeType.ENTITY, "leftHand")
        , rightHandId to Pair(RegisteredAttributeType.ENTITY, "rightHand")
        , rootId to Pair(RegisteredAttributeType.ENTITY, "root")
        , isPlayerControlledId to Pair(RegisteredAttributeType.BOOLEAN, "isPlayerControlled"))

    val headData = EntityAttributeData(headId)
    val leftHandData = EntityAttributeData(leftHandId)
    val rightHandData = EntityAttributeData(rightHandId)
    val rootData = EntityAttributeData(rootId)
    val isPlayerControlledData = BooleanAttributeData(isPlayerControlledId)
  }

  override fun companion(): ComponentCompanion = Companion
  /**
   * Both accessors return the same shared Companion.
   */
  override fun companionUnsafe(): ComponentCompanion = Companion

}
