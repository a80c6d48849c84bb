/*
 * Click states whose ordinals PanelClickState stores, so their order matters.
 */
package com.meta.spatial.toolkit

enum class ClickState {
  NONE,
  PRESS_DOWN,
  RELEASE,
}
