/*
 * Stores an entity's surface settings as twelve indexed attributes and builds a runtime
 * SceneMaterial from them on request. Each property is delegated to a typed attribute bound to a
 * resource id key and a slot index. The companion publishes the same keys, names, types and slot
 * order through parallel tables and keyToIndex, so all of them must stay in step.
 * generateSceneMaterial reads the current values and resolves a texture either from a
 * companion-wide cache or from the base color. It then applies alpha mode, shader, repeat,
 * roughness, metallic and unlit settings, and the shared texture cache persists until
 * clearSceneTextureCache runs.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.graphics.Color
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.BooleanAttribute
import com.meta.spatial.core.BooleanAttributeData
import com.meta.spatial.core.CB_EnableCaching
import com.meta.spatial.core.Color4
import com.meta.spatial.core.Color4Attribute
import com.meta.spatial.core.Color4AttributeData
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.FloatAttribute
import com.meta.spatial.core.FloatAttributeData
import com.meta.spatial.core.IntAttribute
import com.meta.spatial.core.IntAttributeData
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.StringAttribute
import com.meta.spatial.core.StringAttributeData
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneTexture

/**
 * A Component containing material properties on an Entity with a [Mesh] component
 *
 * Supports texture, color, alpha mode, roughness and metallic properties. The color can be
 * programmatically changed by setting the [baseColor] variable.
 *
 * The following shows how you can set the albedo color of the material:
 *
 * ```kotlin
 * val box = Entity.create(
 *     Transform(Pose(Vector3(x = -.8F, y = .35F, z = -0.7f))),
 *     Material(baseColor = Color4(1F, 0F, 0F, 1F))
 * )
 * ```
 *
 * Note: By default, a plain gray opaque color is loaded
 */
class Material
/**
 * Generates Java overloads so Java callers can omit trailing arguments; the parameters only seed
 * the delegated attributes below, which hold the state afterwards.
 */
@JvmOverloads
constructor(
    repeatU: Float = 1.0f,
    repeatV: Float = 1.0f,
    offsetU: Float = 0.0f,
    offsetV: Float = 0.0f,
    baseColor: Color4 = Color4(0.5f, 0.5f, 0.5f, 1.0f),
    metallicInternal: Float = 0.0f,
    roughnessInternal: Float = 0.3f,
    unlit: Boolean = false,
    alphaMode: Int = AlphaMode.OPAQUE.ordinal,
    shader: String = "",
    baseTextureAndroidResourceId: Int = 0,
    baseTextureScale: Float = 1.0f
) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  init {
    // Reserves twelve slots before the property delegates below are created, since Kotlin runs
    // init blocks and property initializers in declaration order; the count must equal
    // attributeCount and the twelve slot indices 0 through 11 used below.
    initLayout(12)
  }

  // The slot index passed to each delegate must match keyToIndex, attributeKeys_ and
  // attributeNames_ in the companion; changing one without the others maps a key to the wrong
  // property.
  var repeatU: Float by FloatAttribute(repeatUId, this, 0, repeatU)

  var repeatV: Float by FloatAttribute(repeatVId, this, 1, repeatV)

  var offsetU: Float by FloatAttribute(offsetUId, this, 2, offsetU)

  var offsetV: Float by FloatAttribute(offsetVId, this, 3, offsetV)

  // Used for the texture only when baseTextureAndroidResourceId is 0; otherwise the resource
  // texture replaces it.
  var baseColor: Color4 by Color4Attribute(baseColorId, this, 4, baseColor)

  /** Use [metallic] */
  var metallicInternal: Float by FloatAttribute(metallicInternalId, this, 5, metallicInternal)

  /** Use [roughness] */
  var roughnessInternal: Float by FloatAttribute(roughnessInternalId, this, 6, roughnessInternal)

  var unlit: Boolean by BooleanAttribute(unlitId, this, 7, unlit)

  // Holds an AlphaMode ordinal that generateSceneMaterial turns back into the enum by indexing
  // AlphaMode.values().
  var alphaMode: Int by IntAttribute(alphaModeId, this, 8, alphaMode)

  var shader: String by StringAttribute(shaderId, this, 9, shader)

  // 0 selects the plain color path in generateSceneMaterial; any other value is treated as a
  // drawable resource id and also as a cache key.
  var baseTextureAndroidResourceId: Int by
      IntAttribute(baseTextureAndroidResourceIdId, this, 10, baseTextureAndroidResourceId)

  // Takes part in the composite cache key, so one resource at two scales is cached as two separate
  // textures.
  var baseTextureScale: Float by FloatAttribute(baseTextureScaleId, this, 11, baseTextureScale)

  // Returns the companion id R.id.material_class.
  override fun typeID(): Int = id

  override fun companion(): ComponentCompanion = Companion

  override fun companionUnsafe(): ComponentCompanion = Companion

  // The getter clamps but the setter stores the raw value: setting 1.5 reads back 1.0 here but 1.5
  // from metallicInternal, and -0.2 reads as 0.0.
  var metallic: Float
    get() = metallicInternal.coerceIn(0.0f, 1.0f)
    set(value) {
      metallicInternal = value
    }

  // Same clamp-on-read rule as metallic; the default 0.3 is already in range and passes through
  // unchanged.
  var roughness: Float
    get() = roughnessInternal.coerceIn(0.0f, 1.0f)
    set(value) {
      roughnessInternal = value
    }

  /**
   * Convenience method for creating a scene material for this Component
   *
   * If [baseTextureAndroidResourceId] is 0, a material with the specified [baseColor] will be
   * created.
   *
   * The [alphaMode] will allow you to specify the transparency of the material.
   *
   * The following example loads a texture from a drawable resource:
   *
   * ```kotlin
   *     val sceneMaterial = Material(
   *        baseTextureAndroidResourceId = R.drawable.automatic_reflection_grid_color
   *     )
   * ```
   */
  fun generateSceneMaterial(entity: Entity, ctx: Context): SceneMaterial {
    // The texture comes from the first hit of three sources: the cache under the plain resource
    // id, the cache under the composite id and scale key, or a fresh load that is then cached.
    val texture =
        if (baseTextureAndroidResourceId != 0) {
          // A texture registered through registerSceneTexture under the raw resource id is
          // returned here whatever baseTextureScale is.
          sceneTextureCache[baseTextureAndroidResourceId]
              ?: sceneTextureCache[
                      baseTextureAndroidResourceId * 31 + baseTextureScale.hashCode()]
                  ?: run {
                    val newTexture =
                        if (baseTextureScale == 1f)
                            // A scale of exactly 1f takes the overload without scale. Any
                            // other value, including 0 or negative, is passed through as is.
                            SceneTexture.fromResource(ctx, baseTextureAndroidResourceId)
                        else
                            SceneTexture.fromResource(
                                ctx, baseTextureAndroidResourceId, scale = baseTextureScale)
                    // The composite key is id * 31 + scale.hashCode(): id 7 at scale 2f gives 217
                    // plus 2f.hashCode(). Int arithmetic wraps silently on overflow.
                    sceneTextureCache[
                        baseTextureAndroidResourceId * 31 + baseTextureScale.hashCode()] =
                        newTexture
                    // Makes the run block yield the newly loaded texture as the result of the
                    // elvis chain.
                    newTexture
                  }
        } else {
          // The color path builds a new SceneTexture on every call and never stores it in the
          // cache.
          SceneTexture(
              Color.valueOf(baseColor.red, baseColor.green, baseColor.blue, baseColor.alpha))
        }
    // An alphaMode outside the enum's ordinal range throws ArrayIndexOutOfBoundsException here,
    // before any material is created.
    val alphaModeTyped = AlphaMode.values()[alphaMode]
    val material = SceneMaterial(texture, alphaModeTyped, shader)
    // Arguments go as the repeat pair followed by the offset pair, each in U, V order.
    material.setRepeat(repeatU, repeatV, offsetU, offsetV)
    // Passes the clamped getters, so stored values outside 0 to 1 never reach the SceneMaterial.
    material.setRoughnessMetallicness(roughness, metallic)
    // setUnlit is called only for true; false leaves whatever the new SceneMaterial starts with.
    if (unlit) {
      material.setUnlit(true)
    }
    // Each call returns a new SceneMaterial; only a cached resource texture can be shared between
    // results.
    return material
  }

  // Serves as the factory and attribute-metadata source for the component type, and owns the
  // texture cache shared by all instances.
  companion object : ComponentCompanion {
    /**
     * Uses every constructor default: opaque gray 0.5, roughness 0.3, metallic 0 and no texture
     * resource.
     */
    override val createDefaultInstance: () -> Material = { Material() }
    override val id: Int
      get() = R.id.material_class

    /**
     * Holds raw resource id keys and composite id and scale keys in one map; entries stay until
     * overwritten or until clearSceneTextureCache empties it.
     */
    private val sceneTextureCache = HashMap<Int, SceneTexture>()

    /**
     * Register a scene texture so that it can be loaded by a [Material] component.
     *
     * This allows multiple [Material]s to reference the same [SceneTexture]
     *
     * Note: You probably don't need to use this method because [generateSceneMaterial] handles
     * caching textures automatically
     *
     * @param key - The key that can be used by a material to reference the texture.
     */
    public fun registerSceneTexture(key: Int, texture: SceneTexture) {
      // Replaces any texture already stored under the key. Using a resource id as the key makes
      // every Material with that baseTextureAndroidResourceId use this texture.
      sceneTextureCache[key] = texture
    }

    /** Clear the scene texture cache */
    internal fun clearSceneTextureCache() {
      // After clearing, the next generateSceneMaterial for a resource id loads the texture from
      // resources again.
      sceneTextureCache.clear()
    }

    /**
     * These resource ids are the attribute keys used by the delegates, the lookup tables and
     * keyToIndex.
     */
    val repeatUId = R.id.material_repeat_u

    val repeatVId = R.id.material_repeat_v

    val offsetUId = R.id.material_offset_u

    val offsetVId = R.id.material_offset_v

    val baseColorId = R.id.material_base_color

    val metallicInternalId = R.id.material_metallic_internal

    val roughnessInternalId = R.id.material_roughness_internal

    val unlitId = R.id.material_unlit

    val alphaModeId = R.id.material_alpha_mode

    val shaderId = R.id.material_shader

    val baseTextureAndroidResourceIdId = R.id.material_base_texture_android_resource_id

    val baseTextureScaleId = R.id.material_base_texture_scale

    /**
     * One attribute data object per key, built with the matching id from above.
     */
    val repeatUData = FloatAttributeData(repeatUId)

    val repeatVData = FloatAttributeData(repeatVId)

    val offsetUData = FloatAttributeData(offsetUId)

    val offsetVData = FloatAttributeData(offsetVId)

    val baseColorData = Color4AttributeData(baseColorId)

    val metallicInternalData = FloatAttributeData(metallicInternalId)

    val roughnessInternalData = FloatAttributeData(roughnessInternalId)

    val unlitData = BooleanAttributeData(unlitId)

    val alphaModeData = IntAttributeData(alphaModeId)

    val shaderData = StringAttributeData(shaderId)

    val baseTextureAndroidResourceIdData = IntAttributeData(baseTextureAndroidResourceIdId)

    val baseTextureScaleData = FloatAttributeData(baseTextureScaleId)

    val attributeTypeCounts_ = intArrayOf(3, 0, 11, 1)

    /**
     * Array position equals the slot index given to each delegate, from 0 to 11.
     */
    val attributeKeys_ =
        intArrayOf(
            R.id.material_repeat_u,
            R.id.material_repeat_v,
            R.id.material_offset_u,
            R.id.material_offset_v,
            R.id.material_base_color,
            R.id.material_metallic_internal,
            R.id.material_roughness_internal,
            R.id.material_unlit,
            R.id.material_alpha_mode,
            R.id.material_shader,
            R.id.material_base_texture_android_resource_id,
            R.id.material_base_texture_scale,
        )

    /**
     * Primitive type per slot, in the same order as attributeKeys_; baseColor is the one VECTOR4
     * entry.
     */
    val attributeTypes_ =
        intArrayOf(
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.VECTOR4.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.STRING.ordinal,
            AttributePrimitive.INT.ordinal,
            AttributePrimitive.FLOAT.ordinal,
        )

    /**
     * Must equal the layout size passed to initLayout and the length of each parallel array.
     */
    override fun attributeCount(): Int = 12

    /**
     * Mesh.id is the only entry.
     */
    override fun dependents(): Array<Int> = arrayOf(Mesh.id)

    /**
     * Empty because no attribute is stored as an enum class; alphaMode is kept as a plain Int
     * ordinal.
     */
    val enumClassesMap_: Map<Int, Class<out kotlin.Enum<*>>> = mapOf()

    /**
     * Maps property names to keys; a name not listed here yields null through
     * keyStringToKeyIntMap.
     */
    val keyStringToKeyIntMap_: Map<String, Int> =
        mapOf(
            "repeatU" to R.id.material_repeat_u,
            "repeatV" to R.id.material_repeat_v,
            "offsetU" to R.id.material_offset_u,
            "offsetV" to R.id.material_offset_v,
            "baseColor" to R.id.material_base_color,
            "metallicInternal" to R.id.material_metallic_internal,
            "roughnessInternal" to R.id.material_roughness_internal,
            "unlit" to R.id.material_unlit,
            "alphaMode" to R.id.material_alpha_mode,
            "shader" to R.id.material_shader,
            "baseTextureAndroidResourceId" to R.id.material_base_texture_android_resource_id,
            "baseTextureScale" to R.id.material_base_texture_scale,
        )

    /**
     * Gives the registered type and property name per key; baseColor is listed as COLOR4.
     */
    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(
            R.id.material_repeat_u to Pair(RegisteredAttributeType.FLOAT, "repeatU"),
            R.id.material_repeat_v to Pair(RegisteredAttributeType.FLOAT, "repeatV"),
            R.id.material_offset_u to Pair(RegisteredAttributeType.FLOAT, "offsetU"),
            R.id.material_offset_v to Pair(RegisteredAttributeType.FLOAT, "offsetV"),
            R.id.material_base_color to Pair(RegisteredAttributeType.COLOR4, "baseColor"),
            R.id.material_metallic_internal to Pair(RegisteredAttributeType.FLOAT, "metallicInternal"),
            R.id.material_roughness_internal to
                Pair(RegisteredAttributeType.FLOAT, "roughnessInternal"),
            R.id.material_unlit to Pair(RegisteredAttributeType.BOOLEAN, "unlit"),
            R.id.material_alpha_mode to Pair(RegisteredAttributeType.INT, "alphaMode"),
            R.id.material_shader to Pair(RegisteredAttributeType.STRING, "shader"),
            R.id.material_base_texture_android_resource_id to
                Pair(RegisteredAttributeType.INT, "baseTextureAndroidResourceId"),
            R.id.material_base_texture_scale to
                Pair(RegisteredAttributeType.FLOAT, "baseTextureScale"),
        )

    /**
     * Same order as attributeKeys_, so a name and a key at the same position describe the same
     * slot.
     */
    val attributeNames_ =
        arrayOf(
            "repeatU",
            "repeatV",
            "offsetU",
            "offsetV",
            "baseColor",
            "metallicInternal",
            "roughnessInternal",
            "unlit",
            "alphaMode",
            "shader",
            "baseTextureAndroidResourceId",
            "baseTextureScale",
        )

    override fun attributeNames(): Array<String> = attributeNames_

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    override fun attributeKeys(): IntArray = attributeKeys_

    override fun attributeTypes(): IntArray = attributeTypes_

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    override fun enumClassesMap(): Map<Int, Class<out kotlin.Enum<*>>> = enumClassesMap_

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    /**
     * Inverts the slot assignment used by the delegates; a key that belongs to no Material
     * attribute yields -1.
     */
    override fun keyToIndex(key: Int): Int {
      return when (key) {
        R.id.material_repeat_u -> 0
        R.id.material_repeat_v -> 1
        R.id.material_offset_u -> 2
        R.id.material_offset_v -> 3
        R.id.material_base_color -> 4
        R.id.material_metallic_internal -> 5
        R.id.material_roughness_internal -> 6
        R.id.material_unlit -> 7
        R.id.material_alpha_mode -> 8
        R.id.material_shader -> 9
        R.id.material_base_texture_android_resource_id -> 10
        R.id.material_base_texture_scale -> 11
        else -> -1
      }
    }
  }
}
