/*
 * Defines an entity component holding one enum attribute, state, which records a
 * CreatorVisibilityState and defaults to CREATOR_ONLY_VISIBLE. The companion object publishes the
 * single-attribute layout through parallel tables keyed by R.id.creator_visibility_state. The init
 * block reserves one slot before the state delegate binds to slot 0.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/** Specify creator visibility state */
public class CreatorVisibility(
    state: CreatorVisibilityState = CreatorVisibilityState.CREATOR_ONLY_VISIBLE
) : ComponentBase() {
  public companion object : ComponentCompanion {
    override val id: Int = R.id.creator_visibility_class

    override val createDefaultInstance: () -> CreatorVisibility = { CreatorVisibility() }

    public val stateId: Int = R.id.creator_visibility_state

    public val stateData: EnumAttributeData = EnumAttributeData(stateId)

    /**
     * Slot 0 must match the index given to the state delegate. Any other key gives -1.
     */
    override fun keyToIndex(key: Int): Int = when (key) {
      R.id.creator_visibility_state -> 0
      else -> -1
    }

    /**
     * One attribute in total, matching the single INT entry in attributeTypes_, attributeCount()
     * and initLayout(1).
     */
    public val attributeTypeCounts_: IntArray =
        intArrayOf(1, 0, 0, 0)

    public val attributeKeys_: IntArray =
        intArrayOf(R.id.creator_visibility_state)

    public val attributeTypes_: IntArray =
        intArrayOf(AttributePrimitive.INT.ordinal)

    /**
     * Lets the enum-valued state key be resolved to CreatorVisibilityState.
     */
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.creator_visibility_state to CreatorVisibilityState::class.java)

    /**
     * The enum attribute is tagged INT here, with "state" as its name.
     */
    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.creator_visibility_state to
            Pair<RegisteredAttributeType, String>(com.meta.spatial.core.RegisteredAttributeType.INT,
            "state"))

    /**
     * Only "state" resolves; any other name yields null through keyStringToKeyIntMap.
     */
    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf("state" to R.id.creator_visibility_state)

    public val attributeNames_: Array<String> = arrayOf("state")

    override fun attributeNames(): Array<String> = attributeNames_

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> = attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    override fun attributeCount(): Int = 1
  }

  override fun typeID(): Int = Companion.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  override var cachable: Boolean = CB_EnableCaching

  /**
   * Runs before the state delegate is created because Kotlin initializes in source order.
   */
  init {
    initLayout(1)
  }

  /**
   * Binds slot 0 to the enum class that enumClassesMap_ lists, seeded from the constructor
   * argument.
   */
  public var state: CreatorVisibilityState by
      EnumAttribute<CreatorVisibilityState>(CreatorVisibility.stateId, this, 0,
      CreatorVisibilityState::class.java, state)
}
