package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Vector3
import java.util.UUID

/**
 * Anchor is used as the container class for space anchor. We can create anchors by specific pose or
 * use hit test results to create anchor at hitting points.
 */
@DoNotStrip
public data class Anchor(public var handle: Long, public var uuid: UUID) {

  @DoNotStrip
  public data class FetchOptions(
      var uuids: Array<UUID> = arrayOf(),
      var componentTypes: Array<SpaceComponentType> = arrayOf())

  @DoNotStrip
  public enum class SpaceComponentType(public val value: Int) {
    /**
     * TriangleMesh's value breaks the 0..7 run, so value can never be derived from ordinal.
     */
    Locatable(0),
    Storable(1),
    Sharable(2),
    Bounded2D(3),
    Bounded3D(4),
    SemanticLabels(5),
    RoomLayout(6),
    SpaceContainer(7),
    TriangleMesh(1000269000)
  }

  /**
   * Data classes holding arrays compare and hash those arrays by identity, not by contents.
   */
  @DoNotStrip
  public data class RoomLayout(var floor: UUID, var ceiling: UUID, var walls: Array<UUID>)

  @DoNotStrip
  public data class SpaceTriangleMesh(public val vertices: Array<Vector3>, public val indices: IntArray)
}
