/*
 * Mesh components that have changed are turned into loaded meshes. Each mesh URI is resolved
 * against the apk root and passed through LocalizedAssetResolver. MeshManager then receives both
 * the original and the resolved URI, together with the shader and scene overrides. Preloading uses
 * the same resolution, and entity deletion and system teardown are passed on to the same
 * MeshManager.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

class MeshCreationSystem(val meshManager: MeshManager) : SystemBase() {
  private fun makeRelativeToBase(baseHref: Uri, value: Uri): Uri {
    if (value.scheme != null) {
      // already absolute, do not prepend baseHref
      return value
    }
    return Uri.withAppendedPath(baseHref, value.toString()).normalizeScheme()
  }

  override fun execute() {
    // Only entities whose Mesh changed since the last run are processed, so each one is handed to
    // MeshManager again after every change.
    for (entity in Query.where { changed(Mesh.id) }.eval()) {
      val mesh = entity.getComponent<Mesh>()
      val href = mesh.mesh
      val defaultShaderOverride = mesh.defaultShaderOverride
      val defaultSceneOverride = mesh.defaultSceneOverride
      PerfLogger.startTiming("Generating Mesh: $href")
      val resolvedHref =
          LocalizedAssetResolver.resolve(
              makeRelativeToBase(Uri.parse("apk:///"), href)
          )
      meshManager.setMeshForEntity(
          entity,
          href,
          resolvedHref,
          defaultShaderOverride,
          defaultSceneOverride,
      )
    }
  }

  /**
   * Resolves the URI the same way as execute so that a preloaded mesh is looked up with the same
   * original and resolved URIs.
   */
  fun preloadMesh(mesh: Uri, defaultShaderOverride: String = "", defaultSceneOverride: Int = 0) {
    val resolvedHref = LocalizedAssetResolver.resolve(makeRelativeToBase(Uri.parse("apk:///"), mesh))
    meshManager.preloadMesh(mesh, resolvedHref, defaultShaderOverride, defaultSceneOverride)
  }

  override fun delete(entity: Entity) {
    meshManager.deleteMeshForEntity(entity)
  }

  /**
   * The shared MeshManager is destroyed before the base teardown runs.
   */
  override fun destroy() {
    meshManager.destroy()
    super.destroy()
  }
}
