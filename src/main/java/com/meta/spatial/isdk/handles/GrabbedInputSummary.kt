/*
 * Tracks emitting input sources per entity and one reassignable, nullable grabbing entity.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity

data class GrabbedInputSummary(
    val emittingInputSources: LinkedHashMap<Entity, EmittingInputSource> = linkedMapOf(),
    var grabbingSource: Entity? = null,
)
