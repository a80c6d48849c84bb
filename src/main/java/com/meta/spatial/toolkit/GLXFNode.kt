package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

/**
 * Base class for representing nodes within a glXF asset. Contains information about the node's
 * entity (that all glXF nodes contain) and the node's transform within the glXF asset.
 *
 * @param entity The [Entity] associated with this node
 * @param transform The transform of the node within the glXF asset specifying how the node should
 *   be transformed relative to its parent
 * @param name An optional name for the node
 */
open class GLXFNode(
    val entity: Entity,
    internal var transform: GLXFNodeTransform,
    var name: String? = null,
    internal var asset: GLXFAsset = GLXFAsset.nullGLXFAsset(),
)
