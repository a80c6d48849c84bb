/*
 * Builds a panel's rendered state on a scene object. Init swaps in a new mesh from the config's
 * mesh creator, textured from the surface or a transparent fallback, then builds a compositor
 * layer from the config's layer settings and the surface swapchain. Assigning the layer property
 * destroys the previous layer, so createLayer can rebuild it during init and resize without
 * keeping the old one alive. Scale is stored on the wrapper and pushed to whichever layer exists,
 * including one built later; destroy releases the layer.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector3
import kotlin.math.PI
import kotlin.math.max

/**
 * Wrapper around [SceneObject] that manages the lifecycle and configuration
 * of a rendered panel shape, including its mesh, textures, and scene layer.
 *
 * This class handles the creation and setup of mesh, texture, and layer resources
 * based on the provided [PanelShapeConfig] and [PanelSurface].
 */
class PanelShape(
    scene: Scene,
    config: PanelShapeConfig,
    panelSurface: PanelSurface,
    sceneObject: SceneObject,
) {
  /**
   * Sets the scene layer and destroys any previously held layer when reassigned.
   */
  var layer: SceneLayer? = null
    set(value) {
      // The outgoing layer is destroyed before the new value is stored, so every rebuild in
      // createLayer frees the layer it replaces.
      field?.destroy()
      field = value
    }

  /**
   * Common configuration data for all panel shapes.
   */
  val config: PanelShapeConfig

  /**
   * Replaced by resize; createLayer reads the swapchain from whichever surface is current.
   */
  var panelSurface: PanelSurface
  val sceneObject: SceneObject

  /**
   * Stores the scale and applies it to the current scene layer.
   */
  var scale: Vector3 = Vector3(1f, 1f, 1f)
    set(value) {
      field = value
      // This only reaches a layer that already exists; createLayer applies the stored scale again
      // to any layer it builds later.
      layer?.setScale(value)
    }

  init {
    this.config = config
    this.panelSurface = panelSurface
    this.sceneObject = sceneObject
    // A surface without a texture still gets a mesh, shaded with a transparent color texture.
    val texture = panelSurface.texture ?: SceneTexture(Color.valueOf(Color.TRANSPARENT))

    // The object's previous mesh is released before it is replaced.
    sceneObject.mesh?.destroy()
    // generateSceneMeshCreator returns a function, which is called here with the config and the
    // chosen texture.
    sceneObject.setSceneMesh(config.generateSceneMeshCreator()(config, texture), "panel")

    // Destroy any existing layer before creating a new one
    layer = null
    // This must come after panelSurface is set, because createLayer reads the surface's swapchain.
    createLayer(config, sceneObject, scene)
  }

  /**
   * Callers must opt in to the experimental API to call this.
   */
  @SpatialSDKExperimentalAPI
  fun resize(scene: Scene, newPanelSurface: PanelSurface) {
    // Only the first material's albedo is updated, and the mesh is not rebuilt; a surface with no
    // texture leaves the old texture in place.
    newPanelSurface.texture?.let { sceneObject.getMaterials()?.firstOrNull()?.setAlbedoTexture(it) }
    panelSurface = newPanelSurface
    createLayer(config, sceneObject, scene)
  }

  private fun createLayer(
      config: PanelShapeConfig,
      sceneObject: SceneObject,
      scene: Scene,
  ) {
    // With no layer config, no layer is built, and resize then keeps whatever layer already
    // exists. With a layer config, a surface without a swapchain throws at the `!!`.
    config.layerConfig?.let { layerConfig ->
      val swapchain = panelSurface.swapchain!!

      layer =
          when (layerConfig) {
            is QuadLayerConfig -> {
              SceneQuadLayer(
                  scene,
                  swapchain,
                  config.width,
                  config.height,
                  config.pivotOffsetWidth,
                  config.pivotOffsetHeight,
                  config.stereoMode,
                  sceneObject,
              )
            }
            is CylinderLayerConfig -> {
              // Example: width 3 and radius 0.5 give 3/π ≈ 0.955 as the radius, so the angle is
              // 3/0.955 ≈ π, and the arc never exceeds a half circle.
              val localRadius = max(layerConfig.radius, config.width / PI.toFloat())
              val centralAngle = config.width / localRadius
              SceneCylinderLayer(
                  scene,
                  swapchain,
                  localRadius,
                  centralAngle,
                  config.width / config.height,
                  config.pivotOffsetWidth,
                  config.pivotOffsetHeight,
                  config.stereoMode,
                  sceneObject,
              )
            }
            is EquirectLayerConfig -> {
              SceneEquirectLayer(
                  scene,
                  swapchain,
                  layerConfig.radius,
                  layerConfig.centralHorizontalAngle,
                  layerConfig.upperVerticalAngle,
                  layerConfig.lowerVerticalAngle,
                  config.pivotOffsetWidth,
                  config.pivotOffsetHeight,
                  config.stereoMode,
                  sceneObject,
              )
            }
            is LayerConfig -> {
              // The specific config types are tested first, so only a config matching none of them
              // falls back to the panel shape type.
              when (config.panelShapeType) {
                PanelShapeType.QUAD ->
                    SceneQuadLayer(
                        scene,
                        swapchain,
                        config.width,
                        config.height,
                        config.pivotOffsetWidth,
                        config.pivotOffsetHeight,
                        config.stereoMode,
                        sceneObject,
                    )

                PanelShapeType.CYLINDER -> {
                  // The 2π divisor allows up to a full circle. Example: width 3 and radius 0.2
                  // give 3/(2π) ≈ 0.477, so the angle is 2π.
                  val localRadius = max(config.radiusForCylinderOrSphere, config.width / (2f * PI.toFloat()))
                  val centralAngle = config.width / localRadius
                  SceneCylinderLayer(
                      scene,
                      swapchain,
                      localRadius,
                      centralAngle,
                      config.width / config.height,
                      config.pivotOffsetWidth,
                      config.pivotOffsetHeight,
                      config.stereoMode,
                      sceneObject,
                  )
                }

                // A full sphere: 2π around, and π/2 up and down from the horizon.
                PanelShapeType.EQUIRECT ->
                    SceneEquirectLayer(
                        scene,
                        swapchain,
                        config.radiusForCylinderOrSphere,
                        2f * PI.toFloat(),
                        PI.toFloat() / 2,
                        -PI.toFloat() / 2,
                        config.pivotOffsetWidth,
                        config.pivotOffsetHeight,
                        config.stereoMode,
                        sceneObject,
                    )

                // The same vertical span as EQUIRECT, but only π of horizontal coverage.
                PanelShapeType.EQUIRECT180 ->
                    SceneEquirectLayer(
                        scene,
                        swapchain,
                        config.radiusForCylinderOrSphere,
                        PI.toFloat(),
                        PI.toFloat() / 2,
                        -PI.toFloat() / 2,
                        config.pivotOffsetWidth,
                        config.pivotOffsetHeight,
                        config.stereoMode,
                        sceneObject,
                    )
              }
            }
            else -> throw IllegalArgumentException("Unknown layer config type")
          }
      layer?.apply {
        layerConfig.alphaBlend?.let { setAlphaBlend(it) }
        layerConfig.colorScaleBias?.let { setColorScaleBias(it.scale, it.bias) }
        setSecure(layerConfig.secure)
        setFilters(layerConfig.filters)
        // A zIndex of 0 is not sent, so the layer keeps its own default.
        if (layerConfig.zIndex != 0) {
          setZIndex(layerConfig.zIndex)
        }
        // The qualified receiver reads the wrapper's stored scale, not a member of the layer.
        setScale(this@PanelShape.scale)
      }
    }
  }

  fun destroy() {
    // Once layer is null, later scale changes are stored but reach no layer.
    layer?.destroy()
    layer = null
  }
}
