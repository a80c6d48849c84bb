/*
 * Holds the sizing, rendering and input settings for a panel and turns them into a pixel layout
 * size. Width resolves from explicit pixels first, then density-independent units, then a fraction
 * of the eye buffer width. Height follows the same order, but its last fallback is the width
 * scaled by the height-to-width ratio, so it depends on the width calculation.
 */
package com.meta.spatial.runtime

import android.os.Build

/**
 * Every property is a mutable var, so the calc methods read the values as they stand at call time.
 */
data class PanelConfigOptions(
    var layoutHeightInPx: Int = 0,
    var layoutWidthInPx: Int = 0,
    var layoutHeightInDp: Float = 0.0f,
    var layoutWidthInDp: Float = 0.0f,
    var layoutDpi: Int = DEFAULT_DPI,
    override var height: Float = 0.75f,
    override var width: Float = 1.0f,
    override var radiusForCylinderOrSphere: Float = 100.0f,
    override var pivotOffsetHeight: Float = 0.5f,
    override var pivotOffsetWidth: Float = 0.5f,
    override var fractionOfScreen: Float = 0.5f,
    var mips: Int = 4,
    var samplerConfig: SamplerConfig = DEFAULT_PANEL_SAMPLER,
    override var unlit: Boolean = true,
    override var includeGlass: Boolean = true,
    override var stereoMode: StereoMode = StereoMode.None,
    override var alphaMode: AlphaMode = AlphaMode.MASKED,
    override var forceSceneTexture: Boolean = false,
    var clickButtons: Int = DEFAULT_CLICK_BUTTONS,
    override var panelShader: String = "",
    var effectShader: String = "",
    override var sceneMeshCreator: ((PanelShapeConfig, SceneTexture) -> SceneMesh)? = null,
    override var layerConfig: LayerConfig? = null,
    override var panelShapeType: PanelShapeType = PanelShapeType.QUAD,
    override var enableTransparent: Boolean = false,
    @Deprecated("Use layerConfig instead") override var enableLayer: Boolean = false,
    var themeResourceId: Int = 0,
) : PanelShapeConfig() {
  /**
   * Zero or negative explicit sizes count as unset. With the defaults, the width is (2064 *
   * 0.5).toInt() = 1032.
   */
  fun calcLayoutWidthInPx(): Int =
      if (layoutWidthInPx > 0) {
        layoutWidthInPx
      } else if (layoutWidthInDp > 0) {
        dpToPx(layoutWidthInDp)
      } else {
        (EYEBUFFER_WIDTH * fractionOfScreen).toInt()
      }

  /**
   * With the defaults, the height is (1032 * 0.75 / 1.0).toInt() = 774.
   */
  fun calcLayoutHeightInPx(): Int =
      if (layoutHeightInPx > 0) {
        layoutHeightInPx
      } else if (layoutHeightInDp > 0) {
        dpToPx(layoutHeightInDp)
      } else {
        (calcLayoutWidthInPx() * height / width).toInt()
      }

  fun calcDPI(): Int = layoutDpi

  /**
   * Uses 160 as the baseline density, so at 288 dpi, 100 dp gives (100 * 288 / 160).toInt() = 180
   * px. Any fraction is truncated, not rounded.
   */
  fun dpToPx(dp: Float): Int = (dp * calcDPI() / 160.0f).toInt()

  companion object {
    // Eye buffer resolution (width x height) used when sizing panels by fraction of screen.
    const val EYEBUFFER_WIDTH = 2064
    const val EYEBUFFER_HEIGHT = 2208
    const val MIPS_MAX = -1

    // Picked once, when the companion object initializes, from the lowercased board name. Any
    // board not listed gets the fallback value.
    val DEVICE_PPD =
        when (Build.BOARD.lowercase()) {
          "eureka" -> PixelsPerDegree.Quest3
          "panther" -> PixelsPerDegree.Quest3S
          "seacliff" -> PixelsPerDegree.QuestPro
          else -> PixelsPerDegree.Quest2
        }
    // 256 dpi scaled by the device's pixels per degree relative to Quest 2.
    val DEVICE_DPI = (256 * DEVICE_PPD.value / PixelsPerDegree.Quest2.value).toInt()

    const val DEFAULT_DPI = 288
    val DEFAULT_CLICK_BUTTONS = (ButtonBits.ButtonA or ButtonBits.ButtonX or ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR)

    // Clamping both axes stops edge texels from wrapping. The negative LOD bias makes sampling
    // lean toward sharper mip levels.
    val DEFAULT_PANEL_SAMPLER =
        SamplerConfig(
            addressModeU = AddressMode.CLAMP_TO_EDGE,
            addressModeV = AddressMode.CLAMP_TO_EDGE,
            lodBias = -0.25f)
  }
}
