/*
 * Describes a segment's 2D size and 3D offset, both defaulting to zero.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

data class SegmentGeometry(
    val size: Vector2 = Vector2(0f, 0f),
    val offset: Vector3 = Vector3(0f, 0f, 0f),
)
