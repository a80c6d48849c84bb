/*
 * Declares a GLXFNode subtype with no child list; unlike GLXFInternalNode, it needs an explicit
 * asset.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity

public class GLXFLeafNode(entity: Entity, transform: GLXFNodeTransform, name: String? = null, asset: GLXFAsset) :
    GLXFNode(entity, transform, name, asset)
