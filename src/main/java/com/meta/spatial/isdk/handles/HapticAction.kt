/*
 * Lists three haptic cues, matching the hover, grab and release steps of a handle.
 */
package com.meta.spatial.isdk.handles

public enum class HapticAction {
  HOVER,
  GRAB,
  RELEASE,
}
