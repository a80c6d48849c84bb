/*
 * Defines a component with two attributes, a panel registration id and a MeshCollision hit mode,
 * plus the companion metadata that describes them to the core. All the companion's arrays and maps
 * list the attributes in the same order, with registration id at slot 0 and hittable at slot 1,
 * and keyToIndex maps each key to that slot. Each instance reserves two slots in init, and the
 * property delegates then read and write those slots by index. The companion order, the initLayout
 * count and the delegate indices must therefore change together.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

public class Panel @JvmOverloads constructor(
    panelRegistrationId: Int = 0,
    hittable: MeshCollision = MeshCollision.LineTest,
) : ComponentBase() {
  public companion object : ComponentCompanion {
    override val id: Int = R.id.panel_class

    override val createDefaultInstance: () -> Panel = { Panel() }

    public override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Returns the storage slot for an attribute key, matching the delegate indices below, or -1
     * for any key this component lacks.
     */
    public override fun keyToIndex(key :Int): Int {
        when(key) {
            R.id.panel_panel_registration_id -> return 0
            R.id.mesh_hittable -> return 1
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

    /**
     * Matches the length of attributeNames_, attributeKeys_ and attributeTypes_ and the count
     * passed to initLayout.
     */
    public override fun attributeCount(): Int = 2

    public val panelRegistrationIdId: Int = R.id.panel_panel_registration_id

    public val hittableId: Int = R.id.mesh_hittable

    public val panelRegistrationIdData: IntAttributeData = IntAttributeData(panelRegistrationIdId)

    public val hittableData: EnumAttributeData = EnumAttributeData(hittableId)

    public val attributeNames_: Array<String> = arrayOf("panel", "hittable")

    /**
     * Resolves attribute names to keys; an unknown name yields null through keyStringToKeyIntMap.
     */
    public val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
        "panel" to R.id.panel_panel_registration_id,
        "hittable" to R.id.mesh_hittable
    )

    /**
     * Only hittable has an enum class here; the registration id has no entry.
     */
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(
        R.id.mesh_hittable to MeshCollision::class.java
    )

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
        R.id.panel_panel_registration_id to
        (RegisteredAttributeType.INT to "panel"),
        R.id.mesh_hittable to
        (RegisteredAttributeType.INT to "hittable")
    )

    public val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.INT.ordinal,
        AttributePrimitive.INT.ordinal)

    public val attributeKeys_: IntArray = intArrayOf(R.id.panel_panel_registration_id,
        R.id.mesh_hittable)

    /**
     * Both attributes fall under the first count, and the other three counts are zero.
     */
    public val attributeTypeCounts_: IntArray = intArrayOf(2, 0, 0, 0)
  }

  override var cachable: Boolean = CB_EnableCaching

  init {
    // Runs before the delegates below are created, because Kotlin initializes in declaration
    // order, so both slots exist when the delegates take their initial values.
    initLayout(2)
  }

  public var panelRegistrationId :Int by
      IntAttribute(panelRegistrationIdId, this, 0, panelRegistrationId)

  /**
   * Bound to slot 1, matching keyToIndex, with the same MeshCollision class that enumClassesMap_
   * lists.
   */
  public var hittable :MeshCollision by EnumAttribute(hittableId, this, 1,
      MeshCollision::class.java, hittable)

  public override fun typeID(): Int = id

  public override fun companion(): ComponentCompanion = Companion

  public override fun companionUnsafe(): ComponentCompanion = Companion
}
