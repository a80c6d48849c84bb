/*
 * Defines the Transform component: a single Pose attribute kept in the component layout, and a
 * companion that describes that attribute to the runtime by key, name, type and metadata. Every
 * lookup table in the companion describes the one attribute at index 0. keyToIndex,
 * attributeKeys_, attributeTypes_ and attributeNames_ must stay aligned if an attribute is added.
 * ToolkitFeature registers this companion with a low send rate.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Pose
import com.meta.spatial.core.PoseAttribute
import com.meta.spatial.core.PoseAttributeData
import com.meta.spatial.core.RegisteredAttributeType

/** A component that represents the transform of an entity. */
public class Transform(transform: Pose = Pose()) : ComponentBase() {
  /**
   * Reserves layout for exactly one attribute, matching attributeCount and the index 0 passed to
   * PoseAttribute.
   */
  init {
    initLayout(1)
  }

  /** Pose attribute holding the transform data. */
  public var transform: Pose by
      PoseAttribute(Transform.transformId, this@Transform, 0, transform)

  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int {
    return Transform.id
  }

  override fun companion(): ComponentCompanion {
    return Transform.Companion
  }

  /**
   * Returns the same companion object as companion().
   */
  override fun companionUnsafe(): ComponentCompanion {
    return Companion
  }

  public companion object : ComponentCompanion {
    override val id: Int = R.id.transform_class

    override fun attributeNames(): Array<String> {
      return Transform.attributeNames_
    }

    /**
     * Only the transform attribute key maps to index 0; any other key returns -1.
     */
    override fun keyToIndex(key: Int): Int {
      when (key) {
        R.id.transform_transform -> return 0
        else -> return -1
      }
    }

    override fun attributeTypeCounts(): IntArray {
      return Transform.attributeTypeCounts_
    }

    override fun attributeKeys(): IntArray {
      return Transform.attributeKeys_
    }

    override fun attributeTypes(): IntArray {
      return Transform.attributeTypes_
    }

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> {
      return Transform.attrMetaData_
    }

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> {
      return Transform.enumClassesMap_
    }

    /**
     * Returns null for any name other than "transform".
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? {
      return Transform.keyStringToKeyIntMap_.get(keyString)
    }

    /**
     * Runs init on a new TransformBuilder, then returns the Transform that builder produces.
     */
    public fun build(init: TransformBuilder.() -> Unit): Transform {
      val builder: TransformBuilder = TransformBuilder()
      builder.init()
      return builder.build()
    }

    /**
     * A default instance holds a Pose created with no arguments.
     */
    override val createDefaultInstance: () -> Transform = { Transform() }

    override fun attributeCount(): Int {
      return 1
    }

    public val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 7, 0)

    public val attributeKeys_: IntArray = intArrayOf(R.id.transform_transform)

    public val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.POSE.ordinal)

    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> = mapOf()

    public val keyStringToKeyIntMap_: Map<String, Int> = mapOf("transform" to R.id.transform_transform)

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> = mapOf(R.id.transform_transform to Pair(RegisteredAttributeType.POSE, "transform"))

    public val attributeNames_: Array<String> = arrayOf("transform")

    public val transformId: Int = R.id.transform_transform

    public val transformData: PoseAttributeData = PoseAttributeData(Transform.transformId)
  }
}
