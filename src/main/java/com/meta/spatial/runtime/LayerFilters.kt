package com.meta.spatial.runtime

/**
 * Plain Int bit mask. Combine flags with the or operator.
 */
public typealias LayerCompositionFilter = Int

/**
 * Flag values are 1, 2, 8, 16 and 32. DEFAULT_QUALITY is 1 or 16 or 32 = 49, and HIGHEST_QUALITY
 * is 16 or 2 = 18.
 */
public object LayerFilters {
  /**
   * Indicate whether super sampled is requested, useful when layer content is resized
   * arbitrarily such as panel app.
   *
   * Note: the final enablement of this flag is subjected to hardware/driver support.
   */
  public val NORMAL_SUPER_SAMPLING: LayerCompositionFilter = 1 shl 0

  /**
   * Indicate whether better (more expensive) super sampled is requested, useful when layer content
   * is resized arbitrarily such as panel app.
   *
   * Note: the final enablement of this flag is subjected to hardware/driver support.
   */
  public val QUALITY_SUPER_SAMPLING: LayerCompositionFilter = 1 shl 1

  /**
   * Indicate whether sharpening is requested, useful when the layer content is non-resized such as
   * Anchor or Apps that use dragging to resize e.g. VR apps.
   *
   * Note: the final enablement of this flag is subjected to hardware/driver support.
   */
  public val NORMAL_SHARPENING: LayerCompositionFilter = 1 shl 3

  /**
   * Indicate whether better (more expensive) sharpening is requested, useful when the layer
   * content is non-resized such as Anchor or Apps that use dragging to resize e.g. VR apps.
   *
   * Note: the final enablement of this flag is subjected to hardware/driver support.
   */
  public val QUALITY_SHARPENING: LayerCompositionFilter = 1 shl 4

  /**
   * Indicate whether auto filter mode is requested, which allows dynamic switching of the filters
   * based on render resolution vs. effective resolution.
   *
   * Note: the final enablement of this flag is subjected to hardware/driver support.
   */
  public val AUTO_FILTER: LayerCompositionFilter = 1 shl 5

  /**
   * Indicates default image quality that is a combination of: - normal super sampling - quality
   * sharpening - auto filter
   */
  public val DEFAULT_QUALITY: LayerCompositionFilter =
      NORMAL_SUPER_SAMPLING or QUALITY_SHARPENING or AUTO_FILTER

  /**
   * Indicates highest image quality that is a combination of: - quality super sampling - quality
   * sharpening
   */
  public val HIGHEST_QUALITY: LayerCompositionFilter = QUALITY_SHARPENING or QUALITY_SUPER_SAMPLING
}
