package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public enum class MeshCollision {
  /** Do not collide with this mesh. */
  NoCollision,

  /**
   * Check if this mesh is colliding by shooting a ray and returning the closest collision info. Note
   * that only visible meshes that have passed frustum culling will be hit.
   */
  LineTest,

  /**
   * Check if this mesh is colliding by shooting a ray and returning the closest collision info.
   * Unlike `LineTest`, this will also hit meshes that have been frustum culled.
   */
  LineTest_IgnoreVisible
}
