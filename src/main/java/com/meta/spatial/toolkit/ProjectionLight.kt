/*
 * Defines an entity component that stores nine settings: an entity reference, a light type,
 * intensity, range, smoothing speed, jitter, mip level, enabled and GPU sampling flags. Each
 * property is stored through an attribute delegate bound to a fixed slot index from 0 to 8. The
 * companion publishes parallel lookup tables (keys, primitive types, names, metadata, enum
 * classes) so attributes can be found by id, name or index. Slot indices, the order of every table
 * and ATTR_COUNT must stay in step, or lookups land on the wrong attribute.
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
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType

class ProjectionLight
@JvmOverloads
constructor(
    sourcePanel: Entity = Entity.nullEntity(),
    lightType: LightType = LightType.POINT,
    intensity: Float = 1f,
    range: Float = 5f,
    smoothingSpeed: Float = 0.15f,
    jitterEnabled: Boolean = true,
    sampleMipLevel: Int = -1,
    enabled: Boolean = true,
    useGpuSampling: Boolean = false,
) : ComponentBase() {
  // Starts from the global CB_EnableCaching setting, but as a var it can be changed per instance.
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Kotlin runs init blocks and property initializers in source order, so this runs before the
    // delegates below are built; the layout it sizes holds nine slots, matching the indices 0 to 8
    // they pass.
    initLayout(ATTR_COUNT)
  }

  var sourcePanel: Entity by EntityAttribute(sourcePanelId, this, 0, sourcePanel)

  // The enum is passed with its class so it can be stored as an INT primitive (see
  // attributeTypes_) and mapped back through enumClassesMap_.
  var lightType: LightType by
      EnumAttribute(lightTypeId, this, 1, LightType::class.java, lightType)

  var intensity: Float by FloatAttribute(intensityId, this, 2, intensity)

  var range: Float by FloatAttribute(rangeId, this, 3, range)

  var smoothingSpeed: Float by FloatAttribute(smoothingSpeedId, this, 4, smoothingSpeed)

  // Boolean attributes are recorded as BOOLEAN in the metadata but as INT in attributeTypes_.
  var jitterEnabled: Boolean by BooleanAttribute(jitterEnabledId, this, 5, jitterEnabled)

  var sampleMipLevel: Int by IntAttribute(sampleMipLevelId, this, 6, sampleMipLevel)

  var enabled: Boolean by BooleanAttribute(enabledId, this, 7, enabled)

  var useGpuSampling: Boolean by BooleanAttribute(useGpuSamplingId, this, 8, useGpuSampling)

  companion object : ComponentCompanion {
    override val id: Int = R.id.projection_light_class

    // Builds an instance using every constructor default, such as a null entity source, POINT type
    // and range 5.
    override val createDefaultInstance: () -> ProjectionLight = { ProjectionLight() }

    private const val ATTR_COUNT: Int = 9

    val sourcePanelId: Int = R.id.projection_light_source_panel
    val lightTypeId: Int = R.id.projection_light_light_type
    val intensityId: Int = R.id.projection_light_intensity
    val rangeId: Int = R.id.projection_light_range
    val smoothingSpeedId: Int = R.id.projection_light_smoothing_speed
    val jitterEnabledId: Int = R.id.projection_light_jitter_enabled
    val sampleMipLevelId: Int = R.id.projection_light_sample_mip_level
    val enabledId: Int = R.id.projection_light_enabled
    val useGpuSamplingId: Int = R.id.projection_light_use_gpu_sampling

    val attributeNames_: Array<String> = arrayOf(
        "sourcePanel",
        "lightType",
        "intensity",
        "range",
        "smoothingSpeed",
        "jitterEnabled",
        "sampleMipLevel",
        "enabled",
        "useGpuSampling"
    )

    override fun attributeNames(): Array<String> = attributeNames_

    // Maps an attribute id to its slot; rangeId gives 3, which matches the delegate index for
    // range and its position in attributeKeys_. Any id not listed here gives -1.
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        sourcePanelId -> 0
        lightTypeId -> 1
        intensityId -> 2
        rangeId -> 3
        smoothingSpeedId -> 4
        jitterEnabledId -> 5
        sampleMipLevelId -> 6
        enabledId -> 7
        useGpuSamplingId -> 8
        else -> -1
      }
    }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_
    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    // Unknown names give null rather than -1, unlike keyToIndex.
    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    // Must equal the size of every per-attribute table here and the layout sized in init.
    override fun attributeCount(): Int = ATTR_COUNT

    // The entries sum to 9, which is ATTR_COUNT; attributeTypes_ below has five INT, one ENTITY
    // and three FLOAT primitives.
    val attributeTypeCounts_: IntArray = intArrayOf(5, 1, 3, 0)

    // Position in this array is the slot index, so the order must match keyToIndex and
    // attributeNames_.
    val attributeKeys_: IntArray = intArrayOf(
        sourcePanelId,
        lightTypeId,
        intensityId,
        rangeId,
        smoothingSpeedId,
        jitterEnabledId,
        sampleMipLevelId,
        enabledId,
        useGpuSamplingId
    )

    // Listed in slot order; lightType and the three booleans use the INT primitive, so only the
    // metadata and enum map tell them apart from sampleMipLevel.
    val attributeTypes_: IntArray = intArrayOf(
        AttributePrimitive.ENTITY.ordinal,
        AttributePrimitive.INT.ordinal,
        AttributePrimitive.FLOAT.ordinal,
        AttributePrimitive.FLOAT.ordinal,
        AttributePrimitive.FLOAT.ordinal,
        AttributePrimitive.INT.ordinal,
        AttributePrimitive.INT.ordinal,
        AttributePrimitive.INT.ordinal,
        AttributePrimitive.INT.ordinal
    )

    // lightType is the only enum attribute, so it is the only entry.
    val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf(
        lightTypeId to LightType::class.java
    )

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf(
        "sourcePanel" to sourcePanelId,
        "lightType" to lightTypeId,
        "intensity" to intensityId,
        "range" to rangeId,
        "smoothingSpeed" to smoothingSpeedId,
        "jitterEnabled" to jitterEnabledId,
        "sampleMipLevel" to sampleMipLevelId,
        "enabled" to enabledId,
        "useGpuSampling" to useGpuSamplingId
    )

    // Pairs each id with its registered type and its name; these names must match attributeNames_
    // and keyStringToKeyIntMap_.
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(
        sourcePanelId to Pair(RegisteredAttributeType.ENTITY, "sourcePanel"),
        lightTypeId to Pair(RegisteredAttributeType.INT, "lightType"),
        intensityId to Pair(RegisteredAttributeType.FLOAT, "intensity"),
        rangeId to Pair(RegisteredAttributeType.FLOAT, "range"),
        smoothingSpeedId to Pair(RegisteredAttributeType.FLOAT, "smoothingSpeed"),
        jitterEnabledId to Pair(RegisteredAttributeType.BOOLEAN, "jitterEnabled"),
        sampleMipLevelId to Pair(RegisteredAttributeType.INT, "sampleMipLevel"),
        enabledId to Pair(RegisteredAttributeType.BOOLEAN, "enabled"),
        useGpuSamplingId to Pair(RegisteredAttributeType.BOOLEAN, "useGpuSampling")
    )

    // Each data holder is built from its attribute id alone.
    val sourcePanelData: EntityAttributeData = EntityAttributeData(sourcePanelId)

    val lightTypeData: EnumAttributeData = EnumAttributeData(lightTypeId)

    val intensityData: FloatAttributeData = FloatAttributeData(intensityId)

    val rangeData: FloatAttributeData = FloatAttributeData(rangeId)

    val smoothingSpeedData: FloatAttributeData = FloatAttributeData(smoothingSpeedId)

    val jitterEnabledData: BooleanAttributeData = BooleanAttributeData(jitterEnabledId)

    val sampleMipLevelData: IntAttributeData = IntAttributeData(sampleMipLevelId)

    val enabledData: BooleanAttributeData = BooleanAttributeData(enabledId)

    val useGpuSamplingData: BooleanAttributeData = BooleanAttributeData(useGpuSamplingId)
  }

  // Returns the companion id, so every instance reports the same type.
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  // Returns the same Companion object as companion().
  override fun companionUnsafe(): ComponentCompanion = Companion
}
