/*
 * Bundles flat per-vertex arrays and an index array describing one mesh.
 */
package com.meta.spatial.toolkit

data class MeshGeometryData(
    val positions: FloatArray,
    val normals: FloatArray,
    val uvs: FloatArray,
    val colors: IntArray,
    val indices: IntArray
)
