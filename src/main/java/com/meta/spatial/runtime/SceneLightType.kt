package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative

/**
 * id is the integer passed to native create and update calls. Changing 0 or 1 changes which light
 * type native code receives.
 */
@DoNotStripNative
enum class SceneLightType(val id: Int) {
  /**
   * The SceneLightType.Point type represents a point light, which emits light from a single point
   * in all directions. This type is useful for creating omni-directional light sources, such as
   * light bulbs or streetlights, where light emanates equally in all directions from a central
   * point.
   */
  Point(0),

  /**
   * The SceneLightType.Spot type represents a spotlight, which emits light in a cone-shaped beam
   * from a single point. This type is useful for creating focused light sources, such as
   * flashlights, spotlights, or car headlights, where light is directed in a specific direction
   * rather than radiating in all directions.
   */
  Spot(1),
}
