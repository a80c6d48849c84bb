/*
 * Wraps a native material handle and forwards every setter to a JNI function keyed by that handle.
 * Every constructor funnels through adopt, which stores the handle in a NativeHandleCleaner state
 * and registers nativeDestroyStatic as its cleanup, so the native object is freed by destroy() or
 * by the cleaner. Next to the native state it keeps Kotlin references to the textures it has
 * handed over (the albedo texture plus named bindings and attributes), so those SceneTexture
 * objects stay reachable while the material is alive. params is set only for materials built from
 * an attribute list, and the index-based texture setter needs it.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector4

/**
 * A material used for every object representation like line, mesh, cylinder, etc. Can optionally
 * have a texture to be used as albedo.
 */
@HoldsNativeHandle
@DoNotStripNative
public class SceneMaterial {

  @DoNotStripNative
  public companion object {
    private external fun nativeCreatePassthroughMaterial(): Long
    private external fun nativeCreateDepthOnlyMaterial(isPrePass: Boolean): Long
    /**
     * names and attrs are parallel arrays of equal length, and entry i of each describes the same
     * attribute; custom builds both from params in the same order.
     */
    private external fun nativeCreateCustomMaterial(
        shader: String,
        names: Array<String>,
        attrs: IntArray,
        vertexLayout: Int,
    ): Long

    /**
     * Static so the cleanup lambda in adopt can free a handle with only the Long and no reference
     * to the material instance.
     */
    @DoNotStripNative @JvmStatic public external fun nativeDestroyStatic(handle: Long)

    /**
     * Shader paths that can be passed as the shader argument of custom or of the texture
     * constructor.
     */
    public val UNLIT_SHADER: String = "data/shaders/unlit/unlit"
    public val TEXTURED_UNLIT_SHADER: String = "data/shaders/unlit/textured"
    public val PHYSICALLY_BASED_SHADER: String = "data/shaders/pbr/pbLit"
    public val HOLE_PUNCH_SHADER: String = "data/shaders/punch/punch"
    public val HOLE_PUNCH_PANEL_SHADER: String = "data/shaders/punch/panel"
    public val HOLE_PUNCH_PANEL_ALPHA_SHADER: String = "data/shaders/punch/panel_alpha"
    public val HOLE_PUNCH_PANEL_FEATHER_SHADER: String = "data/shaders/punch/panel_feather"
    public val HOLE_PUNCH_PANEL_EDGE_SHADER: String = "data/shaders/punch/panel_edge"

    /**
     * These factories pass no params, so materials made here keep params null.
     */
    public fun passthrough(): SceneMaterial = SceneMaterial(nativeCreatePassthroughMaterial())
    public fun depthOnly(isPrePass: Boolean): SceneMaterial =
        SceneMaterial(nativeCreateDepthOnlyMaterial(isPrePass))

    /**
     * @param params MUST include all attributes/textures that are being read by the shader
     */
    public fun custom(
        shader: String,
        params: Array<SceneMaterialAttribute>,
        vertexLayout: VertexLayout = VertexLayout.COMPACT,
    ): SceneMaterial =
        SceneMaterial(
            nativeCreateCustomMaterial(
                shader,
                Array(params.size) { i -> params[i].name },
                IntArray(params.size) { i -> params[i].type.id },
                vertexLayout.layout,
            ),
            params,
        )
  }

  /**
   * lateinit because each constructor fills it through adopt rather than in a declaration; reading
   * handle before adopt would throw.
   */
  private lateinit var state: NativeHandleCleaner.NativeState
  public val handle: Long
    get() = state.handle
  /**
   * Keyed by binding or attribute name; replacing a key drops the reference to the previous
   * texture.
   */
  public val textures: HashMap<String, SceneTexture> = HashMap<String, SceneTexture>()
  /**
   * Non-null only when built through custom or the (handle, params) constructor; its order gives
   * the names used by setAttribute(Int, SceneTexture?).
   */
  public var params: Array<SceneMaterialAttribute>? = null
    private set
  public var texture: SceneTexture? = null
    private set

  public constructor(handle: Long) {
    adopt(handle)
  }

  public constructor(handle: Long, params: Array<SceneMaterialAttribute>) {
    // copyOf makes a new array, so replacing elements in the caller's array later does not change
    // the names that index lookups see.
    this.params = params.copyOf()
    adopt(handle)
  }

  public constructor(
      texture: SceneTexture,
      alphaMode: AlphaMode = AlphaMode.OPAQUE,
      shader: String = "",
  ) {
    // Keeps a reference to the texture whose handle the native material is created from.
    this.texture = texture
    adopt(nativeCreateMaterial(texture.handle, alphaMode.mode, shader))
  }

  /**
   * Although declared after the constructors, its null initializer runs before any constructor
   * body, so the token assigned in adopt is not overwritten.
   */
  private var cleanupToken: NativeHandleCleaner.Token? = null

  private fun adopt(nativeHandle: Long) {
    state = NativeHandleCleaner.NativeState(nativeHandle)
    // The lambda uses only the handle it is given, not this material.
    cleanupToken = NativeHandleCleaner.register(this, state, "SceneMaterial") { h -> nativeDestroyStatic(h) }
  }

  /** Destroys the native object, must be called when you want to free the native memory. */
  public fun destroy() {
    // Runs the registered cleanup now instead of waiting for the cleaner, then drops the texture
    // references this object was holding.
    cleanupToken?.cleanNow()
    texture = null
    textures.clear()
  }

  /**
   * @see [setCropUV]
   */
  public fun setRepeat(scaleX: Float, scaleY: Float, offsetX: Float, offsetY: Float) {
    // Arguments go to native in the order scale, then offset.
    nativeSetRepeat(handle, scaleX, scaleY, offsetX, offsetY)
  }

  /**
   * Sets the texture coordinate offset and scale.
   *
   * @param [left] 0-1; x amount to offset texture coordinates (x = texture x + left)
   * @param [top] 0-1; y amount to offset texture coordinates (y = texture y + top)
   * @param [width] 0-1; width to scale texture coordinates (x *= width)
   * @param [height] 0-1; height to scale texture coordinates (y *= height)
   */
  public fun setCropUV(left: Float, top: Float, width: Float, height: Float) {
    // Reorders into setRepeat's scale-then-offset order: setCropUV(0.25f, 0f, 0.5f, 1f) makes the
    // same native call as setRepeat(0.5f, 1f, 0.25f, 0f).
    nativeSetRepeat(handle, width, height, left, top)
  }

  /** Set a texture used for albedo or null to remove the current texture. */
  public fun setAlbedoTexture(texture: SceneTexture?) {
    this.texture = texture
    // A null texture is sent as handle 0.
    nativeSetAlbedoTexture(handle, texture?.handle ?: 0)
  }

  public fun setAlbedoColor(color: Color) {
    // toArgb packs the color into one 32-bit ARGB int.
    nativeSetAlbedoColor(
        handle,
        color.toArgb(),
    )
  }

  public fun setTexture(binding: String, texture: SceneTexture) {
    nativeSetTexture(handle, binding, texture.handle)
    textures[binding] = texture
  }

  public fun setRoughnessMetallicness(roughness: Float, metallicness: Float) {
    // The native call always carries roughness, metallicness and the unlit flag together, and each
    // setter here fills the ones it does not take with fixed values; for example setUnlit(true)
    // after setRoughness(0.7f) sends roughness 0, not 0.7.
    nativeSetRoughnessMetallicnessUnlit(handle, roughness, metallicness, 0.0f)
  }

  public fun setMetalRoughness(roughness: Float) {
    nativeSetRoughnessMetallicnessUnlit(handle, roughness, 1.0f, 0.0f)
  }

  public fun setRoughness(roughness: Float) {
    nativeSetRoughnessMetallicnessUnlit(handle, roughness, 0.0f, 0.0f)
  }

  public fun setUnlit(isUnlit: Boolean) {
    nativeSetRoughnessMetallicnessUnlit(handle, 0.0f, 0.0f, if (isUnlit) 1.0f else 0.0f)
  }

  public fun setStereoMode(mode: StereoMode) {
    // Sends the second view's offset and the per-view scale from the StereoMode.
    nativeSetStereoParams(
        handle,
        mode.view2OffsetX,
        mode.view2OffsetY,
        mode.viewScaleX,
        mode.viewScaleY,
    )
  }
  public fun setSidedness(sidedness: MaterialSidedness) {
    nativeSetSidedness(handle, sidedness.encoding)
  }

  public fun setDepthTest(depthTest: DepthTest) {
    nativeSetDepthTest(handle, depthTest.encoding)
  }

  public fun setDepthWrite(depthWrite: DepthWrite) {
    nativeSetDepthWrite(handle, depthWrite.encoding)
  }

  public fun setBlendMode(blendMode: BlendMode) {
    nativeSetBlendMode(handle, blendMode.mode)
  }

  public fun setSortOrder(sortOrder: SortOrder) {
    nativeSetSortOrder(handle, sortOrder.order)
  }

  /** Experimental: sets the render order of draws using this material. */
  @SpatialSDKExperimentalAPI
  public fun setRenderOrder(renderOrder: Int) {
    nativeSetRenderOrder(handle, renderOrder)
  }
  public fun setColorWrite(mask: Int) {
    nativeSetColorWrite(handle, mask)
  }

  public fun getAttributeIndex(name: String): Int {
    // The returned index is the one the index-based setAttribute overloads take.
    return nativeGetAttributeIndex(handle, name)
  }

  public fun setAttribute(name: String, v: Vector4) {
    nativeSetAttributeVector4(handle, name, v.x, v.y, v.z, v.w)
  }

  public fun setAttribute(name: String, v: SceneTexture?) {
    // A non-null texture is bound by handle and remembered under its name; null sends handle 0 and
    // forgets the name.
    if (v != null) {
      nativeSetAttributeTexture(handle, name, v.handle)
      textures[name] = v
    } else {
      nativeSetAttributeTexture(handle, name, 0)
      textures.remove(name)
    }
  }

  public fun setAttribute(index: Int, v: Vector4) {
    nativeSetAttributeIndexVector4(handle, index, v.x, v.y, v.z, v.w)
  }

  public fun setAttribute(index: Int, v: SceneTexture?) {
    // Throws NullPointerException when params is null (every constructor path except the two that
    // take params) and IndexOutOfBoundsException when index is outside params. The name found at
    // that position is the map key, so this overload shares entries with setAttribute(name,
    // SceneTexture?).
    val name = params!![index].name
    if (v != null) {
      nativeSetAttributeIndexTexture(handle, index, v.handle)
      textures[name] = v
    } else {
      nativeSetAttributeIndexTexture(handle, index, 0)
      textures.remove(name)
    }
  }

  private external fun nativeCreateMaterial(texture: Long, mode: Int, shader: String): Long

  private external fun nativeSetAlbedoTexture(handle: Long, textureHandle: Long)

  private external fun nativeSetAlbedoColor(handle: Long, argb: Int)

  private external fun nativeSetTexture(handle: Long, binding: String, textureHandle: Long)

  private external fun nativeSetRepeat(
      handle: Long,
      scaleX: Float,
      scaleY: Float,
      offsetX: Float,
      offsetY: Float,
  )

  private external fun nativeSetRoughnessMetallicnessUnlit(
      handle: Long,
      roughness: Float,
      metallicness: Float,
      unlit: Float,
  )

  private external fun nativeSetStereoParams(
      handle: Long,
      view2OffsetX: Float,
      view2OffsetY: Float,
      viewScaleX: Float,
      viewScaleY: Float,
  )

  private external fun nativeSetSidedness(handle: Long, sidedness: Int)

  private external fun nativeSetDepthTest(handle: Long, depthTest: Int)

  private external fun nativeSetDepthWrite(handle: Long, depthWrite: Int)

  private external fun nativeSetBlendMode(handle: Long, blendMode: Int)

  private external fun nativeSetSortOrder(handle: Long, sortOrder: Int)

  private external fun nativeSetRenderOrder(handle: Long, renderOrder: Int)

  private external fun nativeSetColorWrite(handle: Long, mask: Int)

  private external fun nativeGetAttributeIndex(handle: Long, name: String): Int

  private external fun nativeSetAttributeVector4(
      handle: Long,
      name: String,
      x: Float,
      y: Float,
      z: Float,
      w: Float,
  )

  /**
   * A texture value of 0 is how the name-based setter clears a binding.
   */
  private external fun nativeSetAttributeTexture(handle: Long, name: String, texture: Long)

  private external fun nativeSetAttributeIndexVector4(
      handle: Long,
      index: Int,
      x: Float,
      y: Float,
      z: Float,
      w: Float,
  )

  /**
   * Same as nativeSetAttributeTexture but addresses the attribute by index; 0 again clears it.
   */
  private external fun nativeSetAttributeIndexTexture(handle: Long, index: Int, texture: Long)
}
