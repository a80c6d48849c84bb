/*
 * Names how two eye views are packed into one panel texture.
 */
package com.meta.spatial.toolkit

public enum class StereoCanvasLayout {
  Mono,
  SideBySide,
  TopBottom,
}
