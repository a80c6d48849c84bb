/*
 * Visibility modes stored by VisibilityState, whose default is INHERIT.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class VisibilityStateValue {
  VISIBLE,
  INVISIBLE,
  INHERIT,
}
