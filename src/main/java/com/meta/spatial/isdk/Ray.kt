package com.meta.spatial.isdk

import com.meta.spatial.core.Vector3

/** A ray in world space: it starts at [origin] and points along [direction]. */
data class Ray(val origin: Vector3, val direction: Vector3)
