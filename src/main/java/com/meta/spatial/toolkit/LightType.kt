/*
 * Light kinds read by LightSystem: SPOT gives a spot light, POINT a point light.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
enum class LightType {
  POINT,
  SPOT,
}
