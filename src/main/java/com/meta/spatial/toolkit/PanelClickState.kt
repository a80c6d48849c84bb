/*
 * Defines a one-attribute component that records a panel click phase as an int and exposes it as a
 * ClickState. The companion metadata describes that single INT attribute at slot 0, and keyToIndex
 * maps its key to that slot. clickState converts between the enum and the stored int by ordinal,
 * so reordering ClickState changes what stored values mean. PanelClickSystem reads this component
 * on each execute to drive synthetic clicks.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/**
 * Takes the raw ordinal; the default 0 is whichever ClickState constant is declared first.
 */
public class PanelClickState(clickStateInternal: Int = 0) : ComponentBase() {
  public companion object : ComponentCompanion {
    override val id: Int = R.id.panel_click_state_class

    override val createDefaultInstance: () -> PanelClickState = { PanelClickState() }

    public override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Returns -1 for any key other than the single attribute.
     */
    public override fun keyToIndex(key :Int): Int {
        when(key) {
            R.id.panel_click_state_click_state_internal -> return 0
        }
        return -1
    }
      
    public override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    public override fun attributeKeys(): IntArray = attributeKeys_

    public override fun attributeTypes(): IntArray = attributeTypes_

    public override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    public override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    public override fun keyStringToKeyIntMap(keyString :String): Int? =
        keyStringToKeyIntMap_[keyString]

    public override fun attributeCount(): Int = 1

    public val clickStateInternalId: Int = R.id.panel_click_state_click_state_internal

    public val clickStateInternalData: IntAttributeData = IntAttributeData(clickStateInternalId)

    public val attributeNames_: Array<String> = arrayOf("clickStateInternal")

    public val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
        "clickStateInternal" to R.id.panel_click_state_click_state_internal
    )

    /**
     * No attribute is an enum at the metadata level; the enum view exists only through clickState.
     */
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = emptyMap()

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
        R.id.panel_click_state_click_state_internal to
        (RegisteredAttributeType.INT to "clickStateInternal")
    )

    public val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal)

    public val attributeKeys_: IntArray = intArrayOf(R.id.panel_click_state_click_state_internal)

    public val attributeTypeCounts_: IntArray = intArrayOf(1, 0, 0, 0)
  }

  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves one slot before the delegate below, which is created later in declaration order,
    // starts using slot 0.
    initLayout(1)
  }

  public var clickStateInternal :Int by
      IntAttribute(clickStateInternalId, this, 0, clickStateInternal)

  public override fun typeID(): Int = id

  public override fun companion(): ComponentCompanion = Companion

  public override fun companionUnsafe(): ComponentCompanion = Companion

  public var clickState :ClickState
    get() = ClickState.values()[clickStateInternal]
    set(value) {
      // Stores only the ordinal, so setting PRESS_DOWN writes PRESS_DOWN.ordinal through the int
      // delegate.
      clickStateInternal = value.ordinal
    }
}
