package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

/**
 * Intersection test result relative to a target
 * [com.meta.spatial.runtime.SceneObject].
 */
@DoNotStrip
class HitInfo(
    /**
     * Optional. If the hit was against an [com.meta.spatial.core.Entity], it is set here.
     */
    val entity: Entity?,
    /** Hit [com.meta.spatial.runtime.SceneObject] handle. */
    val sceneObjectHandle: Long,
    /** Optional. Hit node id. */
    val nodeId: Int,
    /** Optional. Hit mesh element id associated with node. */
    val meshElementId: Int,
    /** Distance to the intersection point. */
    val distance: Float,
    /** Intersection point coordinates within the scene space. */
    val point: Vector3,
    /** Normal at the intersection point. */
    val normal: Vector3,
    /** Texture coordinates at the intersection point. */
    val textureCoordinate: Vector2,
)
