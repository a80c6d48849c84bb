/*
 * Selects the easing curve PanelHandleAnimation.evaluate applies to linear progress.
 */
package com.meta.spatial.isdk.handles

enum class PanelHandleEasingType {
  EASE_IN_OUT_CUBIC,
  SMOOTH_IN,
  SMOOTH_OUT,
}
