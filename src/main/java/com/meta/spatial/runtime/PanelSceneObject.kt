package com.meta.spatial.runtime

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector3

class PanelSceneObject : SceneObject {

  private var panelShape_: PanelShape
  private var crop_: Crop = Crop.NONE
  private var textureCropActive = false

  /** Creates a panel with a shape and a surface but without a display attached. */
  constructor(
      scene: Scene?,
      ent: Entity?,
      config: PanelConfigOptions = PanelConfigOptions(),
  ) : super(scene!!, ent) {
    // Entity dimension overrides must be written into config before the surface is created, so the
    // pixel size computed from config reflects them.
    overrideConfigDimensions(ent, config)
    panelSurface_ = createPanelSurface(config)
    panelShape_ = PanelShape(scene, config, panelSurface_, this)
  }

  /**
   * A panel is composed of a 3D shape and a 2D surface with a display and a texture. Touch events
   * are routed from the 3D shape onto the 2D display, and the resulting texture is rendered onto
   * the shape's material.
   */
  internal constructor(
      scene: Scene?,
      ctx: SpatialContext,
      intent: Intent,
      ent: Entity?,
      config: PanelConfigOptions = PanelConfigOptions(),
      displayCreator: (SpatialContext, PanelSurface, Intent, PanelConfigOptions) -> PanelDisplay =
          { ctx, surface, intent, displayOptions ->
            PanelDisplay(
                ctx as Context,
                surface,
                surfaceDPI = displayOptions.calcDPI(),
                intent = intent)
          },
  ) : super(scene!!, ent) {
    overrideConfigDimensions(ent, config)
    panelSurface_ = createPanelSurface(config)
    // The display is created from panelSurface_, so the surface must exist first. panelShape_ is
    // assigned last.
    attachDisplay(ctx, config.clickButtons) { _ -> displayCreator(ctx, panelSurface_, intent, config) }
    panelShape_ = PanelShape(scene, config, panelSurface_, this)
  }

  /**
   * A panel is composed of a 3D shape and a 2D surface with a display and a texture. Touch events
   * are routed from the 3D shape onto the 2D display, and the resulting texture is rendered onto
   * the shape's material.
   */
  internal constructor(
      scene: Scene?,
      ctx: SpatialContext,
      ent: Entity?,
      config: PanelConfigOptions = PanelConfigOptions(),
      getView: (Context) -> View,
      displayCreator: (SpatialContext, PanelSurface, (Context) -> View, PanelConfigOptions) -> PanelDisplay =
          { ctx, surface, getView, displayOptions ->
            PanelDisplay(
                ctx as Context,
                surface,
                surfaceDPI = displayOptions.calcDPI(),
                getView = getView,
                themeResourceId = displayOptions.themeResourceId,
            )
          },
  ) : super(scene!!, ent) {
    overrideConfigDimensions(ent, config)
    panelSurface_ = createPanelSurface(config)
    // The display is created from panelSurface_, so the surface must exist first. panelShape_ is
    // assigned last.
    attachDisplay(ctx, config.clickButtons) { _ -> displayCreator(ctx, panelSurface_, getView, config) }
    panelShape_ = PanelShape(scene, config, panelSurface_, this)
  }

  /**
   * A panel is composed of a 3D shape and a 2D surface with a display and a texture. Touch events
   * are routed from the 3D shape onto the 2D display, and the resulting texture is rendered onto
   * the shape's material.
   */
  internal constructor(
      scene: Scene?,
      ctx: SpatialContext,
      id: Class<*>,
      ent: Entity?,
      config: PanelConfigOptions = PanelConfigOptions(),
      displayCreator: (SpatialContext, PanelSurface, Intent, PanelConfigOptions) -> PanelDisplay =
          { ctx, surface, intent, displayOptions ->
            PanelDisplay(
                ctx as Context,
                surface,
                surfaceDPI = displayOptions.calcDPI(),
                intent = intent,
            )
          },
  ) : this(
      scene,
      ctx,
      Intent(ctx as Context, id).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION) },
      ent,
      config,
      displayCreator)

  /**
   * A panel is composed of a 3D shape and a 2D surface with a display and a texture. Touch events
   * are routed from the 3D shape onto the 2D display, and the resulting texture is rendered onto
   * the shape's material.
   */
  internal constructor(
      scene: Scene?,
      ctx: SpatialContext,
      id: Int,
      ent: Entity?,
      config: PanelConfigOptions = PanelConfigOptions(),
      displayCreator: (SpatialContext, PanelSurface, (Context) -> View, PanelConfigOptions) -> PanelDisplay =
          { ctx, surface, getView, displayOptions ->
            PanelDisplay(
                ctx as Context,
                surface,
                surfaceDPI = displayOptions.calcDPI(),
                getView = getView,
                themeResourceId = displayOptions.themeResourceId,
            )
          },
  ) : this(
      scene,
      ctx,
      ent,
      config,
      { (it.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(id, null, false) },
      displayCreator)

  /**
   * The Display of this Panel. This may return null if the getter is called before a display is
   * attached to the panel.
   */
  @get:JvmName("display")
  val display: PanelDisplay?
      get() = panelDisplay_

  /**
   * The Texture that contains the 2D surface of the Display.
   */
  @get:JvmName("texture")
  val texture: SceneTexture
    get() = panelShape_.panelSurface.texture!!

  /**
   * Returns layer associated with panel. Null if panel is not composition layer.
   */
  @get:JvmName("layer")
  val layer: SceneLayer?
    get() = panelShape_.layer

  /**
   * Allows access to the underlying configuration of a Panel.
   */
  @get:JvmName("panelShapeConfig")
  val panelShapeConfig: PanelShapeConfig
    get() = panelShape_.config

  @get:JvmName("swapchain")
  val swapchain: SceneSwapchain
    get() = panelShape_.panelSurface.swapchain!!

  /**
   * A Surface that backs the Texture, which is used for rendering Hardware Accelerated content to
   * the texture.
   */
  @get:JvmName("surface")
  val surface: Surface
    get() = panelShape_.panelSurface.surface ?: error("Surface accessed after PanelSceneObject was destroyed")

  private var panelDisplay_: PanelDisplay? = null
  private var panelSurface_: PanelSurface
  /**
   * This is the surface handed to the display during a resize that has not completed. It becomes
   * panelSurface_ only in the resize callback.
   */
  private var pendingPanelSurface_: PanelSurface? = null
  private var resizeGeneration = 0

  /**
   * The setter removes the previously registered listener before storing the new id. Assigning -1
   * unregisters the current listener.
   */
  private var PanelInputListenerId: Long = -1L
    set(value) {
      removeInputListener(field)
      field = value
    }

  override fun setScale(scale: Vector3) {
    super.setScale(scale)
    panelShape_.scale = scale
  }

  fun setCropToAspect(ratio: Float) {
    val config = panelShape_.config
    // Guards against division by zero: a non-positive height falls back to an aspect of 1.
    // Example: a 2 by 1 plane gives planeAspect 2.
    val planeAspect = if (config.height > 0) config.width / config.height else 1f
    crop = Crop.aspect(ratio, planeAspect)
  }

  /**
   * Removes any crop applied by [setCropToAspect] or [crop].
   * After calling [clearCrop], the panel renders the full texture again.
   */
  fun clearCrop() {
    crop = Crop.NONE
  }

  /**
   * Sets the current panel's crop.
   */
  @get:JvmName("crop")
  var crop: Crop
    get() = crop_
    set(value) {
      crop_ = value
      // The panel footprint shrinks to the cropped fraction, for example width 0.5 for a half
      // crop. Depth stays 1.
      setFootprintScale(value.width, value.height, 1f)
      applyTextureCrop()
    }

  private fun applyTextureCrop() {
    // Composition layers crop through the layer clip in UV space, not through the material.
    panelShape_.layer?.let { layer ->
      layer.setClip(crop_.minUV(), crop_.maxUV())
      return
    }

    // With no crop now and none applied before, the material is left untouched. textureCropActive
    // records whether the material holds a crop, so clearing one resets it exactly once.
    if (crop_ == Crop.NONE && !textureCropActive) return

    getMaterials()?.firstOrNull()?.setCropUV(
        crop_.left,
        crop_.top,
        crop_.width,
        crop_.height,
    )
    textureCropActive = crop_ != Crop.NONE
  }

  /**
   * Remove the Display from the SceneObject.
   */
  fun detachDisplay() {
    // Bumping the generation makes any in-flight resize callback treat its result as stale.
    resizeGeneration += 1
    val pendingPanelSurface = pendingPanelSurface_
    pendingPanelSurface_ = null
    PanelInputListenerId = -1L
    panelDisplay_?.destroy()
    panelDisplay_ = null
    if (pendingPanelSurface != null) {
      destroyResizeSurface(pendingPanelSurface, "display-detached")
    }
  }

  /**
   * Attach the Display to the SceneObject.
   */
  internal fun attachDisplay(
      ctxt: SpatialContext,
      clickButtons: Int,
      displayCreator: (PanelSurface) -> PanelDisplay
  ) {
    // Only one display per panel. A second attach is logged and ignored, keeping the existing
    // display.
    if (panelDisplay_ != null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Panel already has a display attached",
            emptyMap())
      }
      return
    }

    panelDisplay_ = displayCreator(panelSurface_)
    PanelInputListenerId =
        addInputListener(PanelInputListener(ctxt, clickButtons, scene))
  }

  /**
   * Resolves pending input on the attached display, if any.
   */
  override fun resolveInput() {
    panelDisplay_?.resolveInput()
  }

  /**
   * Reshapes the current panel's surface and mesh with a new PanelShapeConfig.
   * If you want to resize a panel's contents, see [resize] instead.
   */
  fun reshape(shapeConfig: PanelShapeConfig) {
    // The scale is read before destroy so the rebuilt shape keeps it. The new shape reuses the
    // existing surface.
    val oldScale: Vector3 = panelShape_.scale
    panelShape_.destroy()
    panelShape_ = PanelShape(scene, shapeConfig, panelShape_.panelSurface, this)
    panelShape_.scale = oldScale
    // The new shape or layer starts without a crop, so the current crop is reapplied.
    applyTextureCrop()
  }

  private fun overrideConfigDimensions(ent: Entity?, config: PanelShapeConfig) {
    // init() runs even without an entity. Overrides replace width and height when present.
    config.init()
    if (ent == null) return

    PanelDimensionsOverrides.get(ent)?.let { override ->
      config.width = (override.x)
      config.height = (override.y)
    }
  }

  override fun destroyInternal() {
    // The display is destroyed before the surface it renders into is destroyed.
    panelShape_.destroy()
    detachDisplay()
    panelSurface_.destroy()
    mesh?.destroy()
    mesh = null
    super.destroyInternal()
  }

  private fun createPanelSurface(displayOptions: PanelConfigOptions): PanelSurface {
    // Without a layer config there is no swapchain, so the scene texture is always used.
    val forceSceneTexture = displayOptions.layerConfig == null || displayOptions.forceSceneTexture
    val surface =
        PanelSurface(
            scene,
            displayOptions.calcLayoutWidthInPx(),
            displayOptions.calcLayoutHeightInPx(),
            displayOptions.mips,
            displayOptions.samplerConfig,
            useSwapchain = displayOptions.layerConfig != null,
            useTexture = forceSceneTexture,
            fragmentShader = displayOptions.effectShader,
            isProtected = displayOptions.layerConfig?.secure == true,
        )

    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      val surfaceHandle = surface.surface
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG,
          logger.category,
          logger.scopeName,
          "Surface created",
          mapOf("surface" to surfaceHandle?.toString(), "isValid" to surfaceHandle?.isValid))
    }

    return surface
  }

  /**
   * Resizes the panel virtually by creating a new surface and disposing the old one.
   */
  @SpatialSDKExperimentalAPI
  fun resize(newWidthInPx: Int, newHeightInPx: Int, onResizeReady: PanelResizeReadinessHandler? = null) {
    val currentDisplay = panelDisplay_ ?: run {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Cannot resize panel: no display attached",
            emptyMap())
      }
      return
    }
    // Keeps the display's current DPI.
    resize(newWidthInPx, newHeightInPx, currentDisplay.surfaceDPI, onResizeReady)
  }

  /**
   * Resizes the panel virtually by creating a new surface and disposing the old one.
   */
  @SpatialSDKExperimentalAPI
  fun resize(
      newWidthInPx: Int,
      newHeightInPx: Int,
      dpi: Int,
      onResizeReady: PanelResizeReadinessHandler? = null,
  ) {
    val currentDisplay = panelDisplay_ ?: run {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Cannot resize panel: no display attached",
            emptyMap())
      }
      return
    }

    val newSurface = PanelSurface(
        scene,
        newWidthInPx,
        newHeightInPx,
        panelSurface_.mips,
        panelSurface_.samplerConfig,
        useSwapchain = panelSurface_.useSwapchain,
        useTexture = panelSurface_.useTexture,
        panelSurface_.fragmentShader,
        panelSurface_.isProtected
    )

    // Surface creation failed. The half-built surface is released and the panel keeps its current
    // surface unchanged.
    if (newSurface.surface == null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Cannot resize panel: failed to create new surface",
            emptyMap())
      }
      newSurface.destroy()
      return
    }

    val oldSurface = panelSurface_
    // Each resize gets a new generation number. The callback below compares against it so that
    // only the most recent request, made while the same display is still attached, may swap
    // surfaces.
    val resizeGeneration = ++this.resizeGeneration
    // A resize still waiting for its callback is superseded. Its surface is destroyed here, and
    // its callback then returns early because the pending surface no longer matches.
    val previousSurface = pendingPanelSurface_
    pendingPanelSurface_ = newSurface
    if (previousSurface != null) {
      destroyResizeSurface(previousSurface, "resize-superseded")
    }

    currentDisplay.resize(newSurface, newWidthInPx, newHeightInPx, dpi, {
      // If another resize or a detach has already taken this surface out of pendingPanelSurface_,
      // it was destroyed there. Return without touching it again.
      if (pendingPanelSurface_ !== newSurface) {
        return@resize
      }
      // A newer generation or a replaced display means this result is stale. Drop the new surface
      // instead of installing it.
      if (this.resizeGeneration != resizeGeneration || panelDisplay_ !== currentDisplay) {
        pendingPanelSurface_ = null
        destroyResizeSurface(newSurface, "resize-superseded")
        return@resize
      }
      pendingPanelSurface_ = null
      try {
        // panelSurface_ switches only after the shape accepts the new surface, and the old surface
        // is destroyed only after that. If the shape resize throws, the old surface stays current.
        panelShape_.resize(scene, newSurface)
        panelSurface_ = newSurface
        oldSurface.destroy()
        // A new surface or layer does not carry the previous crop, so it is applied again.
        applyTextureCrop()
      } catch (e: Exception) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.ERROR,
              logger.category,
              logger.scopeName,
              "Resize swap failed",
              mapOf("exception" to e.toString()))
        }
        // Destroy the new surface only if it never became current; destroying the current surface
        // would leave the panel without one.
        if (panelSurface_ !== newSurface) {
          destroyResizeSurface(newSurface, "resize-swap-failed")
        }
      }
    }, onResizeReady)
  }

  /**
   * Destroy failures are logged, not rethrown, so the calling resize or detach path continues.
   */
  private fun destroyResizeSurface(panelSurface: PanelSurface, reason: String) {
    try {
      panelSurface.destroy()
    } catch (e: Exception) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Failed to destroy resize surface",
            mapOf("reason" to reason, "exception" to e.toString()))
      }
    }
  }

  /** The top-most view in this panel */
  val rootView: View?
    get() = panelDisplay_?.rootView

  @Deprecated("Use property 'display' instead", ReplaceWith("display"))
  fun getDisplay(): PanelDisplay = panelDisplay_!!

  @Deprecated("Use property 'texture' instead", ReplaceWith("texture"))
  fun getTexture() = panelShape_.panelSurface.texture

  @Deprecated("Use property 'layer' instead", ReplaceWith("layer"))
  fun getLayer() = panelShape_.layer

  @Deprecated("Use property 'panelShapeConfig' instead", ReplaceWith("panelShapeConfig"))
  fun getPanelShapeConfig() = panelShape_.config

  @Deprecated("Use property 'swapchain' instead", ReplaceWith("swapchain"))
  fun getSwapchain() = panelShape_.panelSurface.swapchain

  @Deprecated("Use property 'surface' instead", ReplaceWith("surface"))
  fun getSurface(): Surface =
      panelShape_.panelSurface.surface ?: error("Surface accessed after PanelSceneObject was destroyed")

  companion object {
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.PANEL, "PanelSceneObject")
  }
}
