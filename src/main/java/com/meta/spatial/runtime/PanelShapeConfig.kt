/*
 * Builds the mesh factory that turns a panel texture into a SceneMesh: a glass panel or box, a
 * cylinder arc, or a full or half equirect sphere, chosen by panelShapeType.
 * generateSceneMeshCreator first rewrites alphaMode, panelShader and forceSceneTexture from the
 * layer settings. It then returns either the caller's own sceneMeshCreator, unchanged, or one of
 * the private creator lambdas. The creators read config fields only when invoked, so that rewrite
 * must run before a mesh is built. Pivot offsets, width and height set the flat bounds, and
 * radiusForCylinderOrSphere sizes the curved shapes.
 */
package com.meta.spatial.runtime

import android.graphics.Color
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.Vector3
import kotlin.math.PI
import kotlin.math.max

/**
 * Class to configure the shape of a panel.
 * Includes support for Quads, Cylinders, Equirect,
 * and any custom mesh.
 */
open class PanelShapeConfig(
    open var pivotOffsetHeight: Float = 0.5f,
    open var pivotOffsetWidth: Float = 0.5f,
    open var fractionOfScreen: Float = 0.5f,
    open var height: Float = 0.75f,
    open var width: Float = 1f,
    open var radiusForCylinderOrSphere: Float = MAX_RADIUS,
    open var unlit: Boolean = true,
    open var includeGlass: Boolean = true,
    open var stereoMode: StereoMode = StereoMode.None,
    open var alphaMode: AlphaMode = AlphaMode.HOLE_PUNCH,
    open var forceSceneTexture: Boolean = true,
    open var panelShader: String = SceneMaterial.HOLE_PUNCH_PANEL_SHADER,
    open var sceneMeshCreator: ((PanelShapeConfig, SceneTexture) -> SceneMesh)? = null,
    open var layerConfig: LayerConfig? = LayerConfig(),
    open var panelShapeType: PanelShapeType = PanelShapeType.QUAD,
    open var enableTransparent: Boolean = true,
    open var enableLayerFeatheredEdge: Boolean = false,
    open var layerBlendType: PanelShapeLayerBlendType = PanelShapeLayerBlendType.OPAQUE,
    @Deprecated("Use layerConfig instead") open var enableLayer: Boolean = false,
) {

  /**
   * With includeGlass, the texture sits in a rounded panel whose glass is fully transparent black
   * blended additively, so the glass adds no color; without it, the texture goes on a nearly flat
   * box.
   */
  private val quadMeshCreator =
      { config: PanelShapeConfig, panelTexture: SceneTexture ->
        if (config.includeGlass) {
          val panelGlass =
              SceneTexture(
                  color = Color.valueOf(0f, 0f, 0f, 0f),
              )

          val additiveAlpha =
              SceneMaterial(
                  texture = panelGlass,
                  alphaMode = AlphaMode.ADDITIVE,
              )

          // Bounds are 0.002 deep in z, and the rounded edges span 0.01 in x and y.
          SceneMesh.panel(
              min = config.panelPositionMin(),
              max = config.panelPositionMax(),
              edgeRadius = Vector3(0.01f, 0.01f, 0.0002f),
              materialPanel = config.panelSceneMaterial(panelTexture),
              materialGlass = additiveAlpha,
          )
        } else {
          // The box keeps the panel's x and y extent but is only 0.00002 deep.
          SceneMesh.box(
              min = config.boxPositionMin(),
              max = config.boxPositionMax(),
              material = config.panelSceneMaterial(panelTexture),
          )
        }
      }

  /**
   * Example: width 1 gives a minimum radius near 0.159. With the default radius 100,
   * fractionOfCircle is 1 / (2π·100) ≈ 0.0016, while a radius clamped to the minimum makes it
   * exactly 1, a full ring.
   */
  private val cylinderMeshCreator =
      { config: PanelShapeConfig, panelTexture: SceneTexture ->
        // The radius must be large enough for the panel width to fit around the cylinder
        val minRadiusForInsideCylinder = config.width / (2f * PI.toFloat())
        var radius = max(config.radiusForCylinderOrSphere, minRadiusForInsideCylinder)
        var height = config.height
        var v = config.width / (2f * PI.toFloat() * radius)

        val innerMaterial =
            SceneMaterial(
                    texture = panelTexture,
                    alphaMode = config.alphaMode,
                    shader = config.panelShader,
                )
                .let {
                  it.setUnlit(config.unlit)
                  it.setStereoMode(config.stereoMode)
                  // The texture draws on front faces only, while the 80% opaque white material
                  // below draws on back faces.
                  it.setSidedness(MaterialSidedness.FRONT_SIDED)
                  it
                }
        val outerMaterial =
            SceneMaterial(
                    texture =
                        SceneTexture(
                            color = Color.valueOf(1f, 1f, 1f, 0.8f),
                        ),
                    alphaMode = AlphaMode.TRANSLUCENT,
                )
                .let {
                  it.setUnlit(config.unlit)
                  it.setSidedness(MaterialSidedness.BACK_SIDED)
                  it
                }
        val insideCylinder =
            SceneMesh.cylinderSurface(
                radius = radius,
                height = height,
                fractionOfCircle = v,
                material = innerMaterial,
                materialBack = outerMaterial,
            )
        insideCylinder
      }

  /**
   * Spans the whole sphere, 2π horizontally and -π/2 to +π/2 vertically, at the configured radius,
   * which is not clamped here.
   */
  private val equirectMeshCreator =
      { config: PanelShapeConfig, panelTexture: SceneTexture ->
        val panelInSphereRadius: Float = config.radiusForCylinderOrSphere
        val sphereAngle = 2f * PI.toFloat()
        val sphereQuadrant = PI.toFloat() / 2f
        val material =
            SceneMaterial(
                    texture = panelTexture,
                    alphaMode = config.alphaMode,
                    shader = config.panelShader,
                )
                .apply {
                  setUnlit(config.unlit)
                  setStereoMode(config.stereoMode)
                }

        val equirectSurface =
            SceneMesh.equirectSurface(
                radius = panelInSphereRadius,
                centralHorizontalAngle = sphereAngle,
                upperVerticalAngle = sphereQuadrant,
                lowerVerticalAngle = -sphereQuadrant,
                material = material,
            )

        equirectSurface
      }

  private val equirect180MeshCreator =
      { config: PanelShapeConfig, panelTexture: SceneTexture ->
        val panelInSphereRadius: Float = config.radiusForCylinderOrSphere

        // Same code as above, but uses PI, because only half of the image is rendered.
        val sphereAngle = 1f * PI.toFloat()
        val sphereQuadrant = PI.toFloat() / 2f
        val material =
            SceneMaterial(
                    texture = panelTexture,
                    alphaMode = config.alphaMode,
                    shader = config.panelShader,
                )
                .apply {
                  setUnlit(config.unlit)
                  setStereoMode(config.stereoMode)
                }
        val equirectSurface =
            SceneMesh.equirectSurface(
                radius = panelInSphereRadius,
                centralHorizontalAngle = sphereAngle,
                upperVerticalAngle = sphereQuadrant,
                lowerVerticalAngle = -sphereQuadrant,
                material = material,
            )
        equirectSurface
      }

  /**
   * Runs generateSceneMeshCreator only for its side effects on the blend and layer fields; the
   * returned creator is discarded.
   */
  fun init() {
    generateSceneMeshCreator()
  }

  /**
   * Updates the config based on the layer configuration settings and returns the mesh creator for
   * the panel shape.
   */
  fun generateSceneMeshCreator(): (PanelShapeConfig, SceneTexture) -> SceneMesh {
    // A caller-supplied creator returns before any layer handling, so the blend fields keep their
    // current values.
    if (sceneMeshCreator != null) {
      return sceneMeshCreator!!
    }

    // The deprecated flag on its own still turns on layer handling by creating a default
    // LayerConfig.
    if (enableLayer && layerConfig == null) {
      layerConfig = LayerConfig()
    }

    layerConfig?.let {
      // After this, enableLayer is true whenever layerConfig is non-null.
      enableLayer = true
      // The promotion changes only this local copy, so the field stays OPAQUE. With all defaults
      // (layerConfig present, enableTransparent true, OPAQUE), it becomes MASKED, giving
      // MASKED_HOLE_PUNCH with the alpha shader, or the feather shader when feathered edges are
      // on.
      var layerBlendType: PanelShapeLayerBlendType = this.layerBlendType
      if (this.layerBlendType == PanelShapeLayerBlendType.OPAQUE && enableTransparent) {
        layerBlendType = PanelShapeLayerBlendType.MASKED
      }
      // Opaque layers use plain hole punch, or translucent hole punch with the edge shader when
      // edges are feathered.
      if (layerBlendType === PanelShapeLayerBlendType.OPAQUE) {
        if (enableLayerFeatheredEdge) {
          alphaMode = AlphaMode.TRANSLUCENT_HOLE_PUNCH
          panelShader = SceneMaterial.HOLE_PUNCH_PANEL_EDGE_SHADER
        } else {
          alphaMode = AlphaMode.HOLE_PUNCH
          panelShader = SceneMaterial.HOLE_PUNCH_SHADER
        }
      } else if (layerBlendType === PanelShapeLayerBlendType.MASKED) {
        forceSceneTexture = true
        alphaMode = AlphaMode.MASKED_HOLE_PUNCH
        panelShader = SceneMaterial.HOLE_PUNCH_PANEL_ALPHA_SHADER
        if (enableLayerFeatheredEdge) {
          panelShader = SceneMaterial.HOLE_PUNCH_PANEL_FEATHER_SHADER
        }
      } else if (layerBlendType === PanelShapeLayerBlendType.ALPHA_BLEND) {
        forceSceneTexture = true
        alphaMode = AlphaMode.TRANSLUCENT_HOLE_PUNCH
        panelShader = SceneMaterial.HOLE_PUNCH_PANEL_ALPHA_SHADER
        if (enableLayerFeatheredEdge) {
          panelShader = SceneMaterial.HOLE_PUNCH_PANEL_FEATHER_SHADER
        }
      } else {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, SpatialLogger.Category.PANEL)) {
          SpatialLogger.log(
              SpatialLogger.Level.ERROR,
              SpatialLogger.Category.PANEL,
              "SPATIAL",
              "Invalid overlay blend type",
              emptyMap(),
          )
        }
      }
    }

    // The when covers every PanelShapeType value, so a new shape needs a new branch here.
    return when (panelShapeType) {
      PanelShapeType.QUAD -> quadMeshCreator
      PanelShapeType.CYLINDER -> cylinderMeshCreator
      PanelShapeType.EQUIRECT -> equirectMeshCreator
      PanelShapeType.EQUIRECT180 -> equirect180MeshCreator
    }
  }

  /**
   * Pivot fractions place the origin inside the panel. With width 1, height 0.75 and both pivots
   * 0.5, x spans -0.5 to 0.5 and y spans -0.375 to 0.375; a pivot of 0 puts the origin at the left
   * or bottom edge.
   */
  private fun panelPositionMin() =
      Vector3(
          -pivotOffsetWidth * width,
          -pivotOffsetHeight * height,
          -1f / 1000f,
      )

  private fun panelPositionMax() =
      Vector3((1f - pivotOffsetWidth) * width, (1f - pivotOffsetHeight) * height, 1f / 1000f)

  private fun boxPositionMin() =
      Vector3(-pivotOffsetWidth * width, -pivotOffsetHeight * height, -0.00001f)

  private fun boxPositionMax() =
      Vector3((1f - pivotOffsetWidth) * width, (1f - pivotOffsetHeight) * height, 0.00001f)

  /**
   * Reads alphaMode and panelShader at call time, so it reflects any rewrite made by
   * generateSceneMeshCreator.
   */
  private fun panelSceneMaterial(texture: SceneTexture): SceneMaterial {
    val material =
        SceneMaterial(texture = texture, alphaMode = alphaMode, shader = panelShader).apply {
          setUnlit(this@PanelShapeConfig.unlit)
          setStereoMode(this@PanelShapeConfig.stereoMode)
        }

    // PREPROCESS sort order applies only to alpha blending with no layer at all, meaning neither
    // the legacy flag nor a LayerConfig.
    if (layerBlendType == PanelShapeLayerBlendType.ALPHA_BLEND && !enableLayer && layerConfig == null) {
      material.setSortOrder(SortOrder.PREPROCESS)
    }

    return material
  }

  companion object {
    /**
     * Default value for radiusForCylinderOrSphere.
     */
    internal const val MAX_RADIUS = 100f
  }
}
