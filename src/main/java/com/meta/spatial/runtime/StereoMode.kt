package com.meta.spatial.runtime

/**
 * StereoMode determines how a panel splits its frame buffer between viewports.
 * Any stereo mode other than StereoMode.None is mutually exclusive with alpha
 * blending.
 */
public enum class StereoMode(
    public val view2OffsetX: Float,
    public val view2OffsetY: Float,
    public val viewScaleX: Float,
    public val viewScaleY: Float) {
  None(0.0f, 0.0f, 1.0f, 1.0f),
  /**
   * The second view starts at x offset 0.5, and each view takes half the width.
   */
  LeftRight(0.5f, 0.0f, 0.5f, 1.0f),
  UpDown(0.0f, 0.5f, 1.0f, 0.5f),
  /**
   * Mono modes use only the first half, so the second-view offset stays zero.
   */
  MonoLeft(0.0f, 0.0f, 0.5f, 1.0f),
  MonoUp(0.0f, 0.0f, 1.0f, 0.5f);
}
