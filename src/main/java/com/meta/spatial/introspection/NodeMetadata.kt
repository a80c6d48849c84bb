package com.meta.spatial.introspection

/** Metadata describing a [Node], without its reader. */
public data class NodeMetadata(
    val path: String,
    val type: NodeType,
    val visibility: Visibility,
    val description: String,
    val unit: String?,
)
