/*
 * Wraps a native triangle mesh through its handle. The constructor creates the mesh from vertex
 * and index counts, material ranges and the materials' native handles. The update methods write
 * vertex attributes or indices into it from a start index. The class keeps its own copy of the
 * materials array alongside the handle. destroy frees the mesh, zeroes the handle and empties the
 * materials, so a second call does not free the mesh again.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle

@DoNotStripNative
@HoldsNativeHandle
class TriangleMesh(
    numberVertices: Int,
    numberOfIndices: Int,
    materialRanges: IntArray,
    materials: Array<SceneMaterial>
) {
  var materials: Array<SceneMaterial> = emptyArray()
    private set

  var handle: Long = 0L
    private set

  private external fun nativeCreateMesh(
      numberVertices: Int,
      numberOfIndices: Int,
      materialRanges: IntArray,
      materials: LongArray
  ): Long

  private external fun nativeUpdateGeometry(
      h: Long,
      startIndex: Int,
      positions: FloatArray?,
      normals: FloatArray?,
      uvs: FloatArray?,
      colors: IntArray?
  )

  private external fun nativeUpdatePrimitives(h: Long, startIndex: Int, indices: IntArray)

  private external fun nativeDestroy(h: Long)

  init {
    this.materials = materials.copyOf()
    // The native side receives the materials only as their handles, in the same order as the
    // array.
    val handles = materials.map { it.handle }.toLongArray()
    handle = nativeCreateMesh(numberVertices, numberOfIndices, materialRanges, handles)
  }

  public fun updateGeometry(
      startIndex: Int,
      positions: FloatArray?,
      normals: FloatArray?,
      uvs: FloatArray?,
      colors: IntArray?
  ): Unit {
    nativeUpdateGeometry(this.handle, startIndex, positions, normals, uvs, colors)
  }

  public fun updatePrimitives(startIndex: Int, indices: IntArray): Unit {
    nativeUpdatePrimitives(this.handle, startIndex, indices)
  }

  public fun destroy() {
    if (handle != 0L) {
      nativeDestroy(handle)
      handle = 0L
    }
    materials = emptyArray()
  }

  protected fun finalize() {
    MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
  }
}
