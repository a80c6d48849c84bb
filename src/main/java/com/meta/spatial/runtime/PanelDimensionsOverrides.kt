package com.meta.spatial.runtime

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

public object PanelDimensionsOverrides {
  /**
   * Not synchronized. Entries are never removed, only overwritten by set.
   */
  private val map: HashMap<Entity, Vector2> = HashMap()

  /** Overrides the dimensions used for an entity's panel. */
  public fun set(ent: Entity, dimensions: Vector2) {
    map.set(ent, dimensions)
  }

  public fun get(ent: Entity): Vector2? = map.get(ent)
}
