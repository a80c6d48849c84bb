/*
 * Bundles a grabbed entity with its grab distance, local offset and facing value, all fixed at
 * construction.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3

internal class GrabInfo(
    val grabbedEntity: Entity,
    val grabbedDistance: Float,
    val grabbedLocalOffset: Vector3,
    val grabbedFacing: Float,
)
