/*
 * Mesh is an ECS component that records which mesh an entity shows, how rays may hit it, and an
 * optional default shader and scene override. Each value is stored in a typed attribute slot (0 to
 * 3) and exposed through a delegated property. The companion object gives the runtime the schema
 * for those slots: ids, names, primitive types, name-to-id lookup and the enum class behind the
 * hittable slot. Its index order must match the slot numbers used when the attributes are built.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.EnumAttribute
import com.meta.spatial.core.EnumAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData

public class Mesh
@JvmOverloads
constructor(
    mesh: Uri = Uri.EMPTY,
    hittable: MeshCollision = MeshCollision.LineTest,
    defaultShaderOverride: String = "",
    defaultSceneOverride: Int = 0,
) : ComponentBase() {
  // Kotlin runs init blocks and property initializers in source order, so the four-slot layout is
  // set up before the attributes below are constructed at slots 0 to 3.
  init {
    initLayout(4)
  }

  override var cachable: Boolean = CB_EnableCaching

  // The third argument is the slot index, and it must equal what keyToIndex returns for the same
  // id (0 for meshId, 1 for hittableId, and so on).
  private val meshAttribute: URIAttribute = URIAttribute(meshId, this, 0, mesh)
  // The enum class is passed in so that the stored value can be turned back into a MeshCollision.
  private val hittableAttribute: EnumAttribute<MeshCollision> =
      EnumAttribute(hittableId, this, 1, MeshCollision::class.java, hittable)
  private val defaultShaderOverrideAttribute: StringAttribute =
      StringAttribute(defaultShaderOverrideId, this, 2, defaultShaderOverride)
  private val defaultSceneOverrideAttribute: IntAttribute =
      IntAttribute(defaultSceneOverrideId, this, 3, defaultSceneOverride)

  override fun typeID(): Int = Mesh.id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  public companion object : ComponentCompanion {
    override val id: Int = R.id.mesh_class

    public val meshId: Int = R.id.mesh_mesh

    public val hittableId: Int = R.id.mesh_hittable

    public val defaultShaderOverrideId: Int = R.id.mesh_default_shader_override

    public val defaultSceneOverrideId: Int = R.id.mesh_default_scene_override
    public val attributeTypeCounts_ = intArrayOf(2, 0, 0, 2)
    public val attributeKeys_ =
        intArrayOf(
            R.id.mesh_mesh,
            R.id.mesh_hittable,
            R.id.mesh_default_shader_override,
            R.id.mesh_default_scene_override,
        )
    /**
     * hittable is declared as INT here and in attrMetaData_ even though it holds an enum;
     * enumClassesMap_ supplies the MeshCollision class that goes with that key.
     */
    public val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.URI.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.INT.ordinal,
        )
    public val attributeNames_ =
        arrayOf("mesh", "hittable", "defaultShaderOverride", "defaultSceneOverride")
    public val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf(R.id.mesh_hittable to MeshCollision::class.java)
    public val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "mesh" to R.id.mesh_mesh,
            "hittable" to R.id.mesh_hittable,
            "defaultShaderOverride" to R.id.mesh_default_shader_override,
            "defaultSceneOverride" to R.id.mesh_default_scene_override,
        )

    public val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.mesh_mesh to Pair(RegisteredAttributeType.URI, "mesh"),
            R.id.mesh_hittable to Pair(RegisteredAttributeType.INT, "hittable"),
            R.id.mesh_default_shader_override to
                Pair(RegisteredAttributeType.STRING, "defaultShaderOverride"),
            R.id.mesh_default_scene_override to
                Pair(RegisteredAttributeType.INT, "defaultSceneOverride"),
        )

    /**
     * Builds a Mesh with every constructor default: an empty Uri, LineTest collision, an empty
     * shader override and scene override 0.
     */
    override val createDefaultInstance: () -> Mesh = { Mesh() }

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Any id not declared by this component gives -1 rather than throwing.
     */
    override fun keyToIndex(key: Int): Int =
        when (key) {
          R.id.mesh_mesh -> 0
          R.id.mesh_hittable -> 1
          R.id.mesh_default_shader_override -> 2
          R.id.mesh_default_scene_override -> 3
          else -> -1
        }

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    /**
     * Returns null for a name that is not one of the four attribute names.
     */
    override fun keyStringToKeyIntMap(keyString: String): Int? =
        keyStringToKeyIntMap_[keyString]

    /**
     * This count must stay in step with initLayout(4), the four slots and the arrays above.
     */
    override fun attributeCount(): Int = 4
    /**
     * These URIs already have a scheme, so MeshCreationSystem uses them as they are instead of
     * resolving them against the apk root.
     */
    public val AXIS_URI: Uri = Uri.parse("mesh://axis")

    public val SKYBOX_URI: Uri = Uri.parse("mesh://skybox")

    /**
     * Each of these descriptors is keyed only by one attribute id from above.
     */
    public val meshData: URIAttributeData = URIAttributeData(meshId)

    public val hittableData: EnumAttributeData = EnumAttributeData(hittableId)

    public val defaultShaderOverrideData: StringAttributeData =
        StringAttributeData(defaultShaderOverrideId)

    public val defaultSceneOverrideData: IntAttributeData =
        IntAttributeData(defaultSceneOverrideId)
  }

  // Reads and writes pass through the attribute objects, so assigning here updates the component's
  // stored slot.
  public var mesh: Uri by meshAttribute

  public var hittable: MeshCollision by hittableAttribute

  public var defaultShaderOverride: String by defaultShaderOverrideAttribute

  public var defaultSceneOverride: Int by defaultSceneOverrideAttribute
}
