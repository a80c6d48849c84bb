/*
 * Immutable record of one pointer interaction on an entity with its hit data. type, semanticType
 * and pointerType are plain Int codes.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector2

@DoNotStrip
class PointerEvent(
    val source: Entity,
    val type: Int,
    val hitInfo: HitInfo,
    val scrollInfo: Vector2 = Vector2(),
    val semanticType: Int = SemanticType.Unknown.id,
    val pointerType: Int = 0,
    val eventId: Int = 0,
)
