package com.meta.spatial.core

/**
 * An axis aligned bounded box in 3D space.
 */
@DoNotStrip
data class Bound3D(
    var min: Vector3 = Vector3(0f, 0f, 0f),
    var max: Vector3 = Vector3(0f, 0f, 0f),
) {
  /** Returns the size of the bound box */
  fun size(): Vector3 {
    // Max minus min per axis, negative where min exceeds max.
    return Vector3(
        max.x - min.x,
        max.y - min.y,
        max.z - min.z,
    )
  }

  /** Returns the extents of the bounds box */
  fun extents(): Vector3 {
    val sizeVal = size()
    // Half the size: min (0,0,0), max (4,2,6) gives (2,1,3).
    return Vector3(sizeVal.x / 2, sizeVal.y / 2, sizeVal.z / 2)
  }

  /** Returns the center of the bound box */
  fun center(): Vector3 {
    val sum = Vector3(max.x + min.x, max.y + min.y, max.z + min.z)
    return Vector3(sum.x / 2, sum.y / 2, sum.z / 2)
  }

  /** Checks if point [v] is contained within the bound box */
  fun contains(v: Vector3): Boolean {
    // Inclusive, so points on a face count as inside.
    return v.x >= min.x &&
        v.x <= max.x &&
        v.y >= min.y &&
        v.y <= max.y &&
        v.z >= min.z &&
        v.z <= max.z
  }

  /** Extends the bounds to contain [bounds] */
  fun encapsulate(bounds: Bound3D) {
    // The default bound holds the origin, so growing it keeps the origin.
    min =
        Vector3(Math.min(min.x, bounds.min.x), Math.min(min.y, bounds.min.y), Math.min(min.z, bounds.min.z))
    max =
        Vector3(Math.max(max.x, bounds.max.x), Math.max(max.y, bounds.max.y), Math.max(max.z, bounds.max.z))
  }

  override fun toString(): String {
    return "($min, $max)"
  }
}
