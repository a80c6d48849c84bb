package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

/**
 * isRoot defaults to true. children and childrenIndices default to fresh empty collections.
 * getChildren hands out a copy, so changing the returned list never touches children.
 */
public class GLXFInternalNode(
    entity: Entity,
    transform: GLXFNodeTransform,
    name: String? = null,
    asset: GLXFAsset = GLXFAsset.nullGLXFAsset(),
    internal var children: MutableList<GLXFNode> = mutableListOf(),
    internal var childrenIndices: MutableSet<Int> = mutableSetOf(),
    internal var isRoot: Boolean = true,
) : GLXFNode(entity, transform, name, asset) {
  /** Returns a copy of the list of child nodes from this glxf node tree. */
  public fun getChildren(): List<GLXFNode> = children.toList()
}
