package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemManager
import com.meta.spatial.runtime.SceneMesh

/**
 * Shared interface for Application Entry points which uses the latest systems and features to build
 * a Meta Spatial Scene.
 */
interface AppSystemCommon {
  /**
   * All default methods below reach the mesh manager through the MeshCreationSystem found here.
   */
  val systemManager: SystemManager

  /**
   * Register a method to create a mesh for a uri path. baseUrl is used to invoke a lambda which
   * creates a SceneMesh.
   */
  fun registerMeshCreator(baseUrl: String, creator: (Entity, Uri) -> SceneMesh) {
    // Sync creators registered here are removed with unregisterMeshCreator. Async ones use the
    // paired async methods.
    systemManager.findSystem(MeshCreationSystem::class).meshManager.registerMeshCreator(
        baseUrl,
        creator,
    )
  }

  fun registerMeshCreator(meshURL: String, creator: (Entity) -> SceneMesh) {
    // Adapts an Entity-only creator by ignoring the Uri argument.
    registerMeshCreator(meshURL) { entity, _ -> creator(entity) }
  }

  /** Unregister a method to create a mesh for a uri path */
  fun unregisterMeshCreator(baseUrl: String) {
    systemManager.findSystem(MeshCreationSystem::class).meshManager.unregisterMeshCreator(baseUrl)
  }

  /**
   * Register a method to create a mesh for a uri path asynchronously. baseUrl is used to invoke a
   * lambda which creates and returns a SceneMesh.
   */
  fun registerAsyncMeshCreator(
      baseUrl: String,
      creator: suspend (Entity, Uri) -> SceneMesh,
  ) {
    systemManager.findSystem(MeshCreationSystem::class).meshManager.registerAsyncMeshCreator(
        baseUrl,
        creator,
    )
  }

  /** Unregister a method to create a mesh for a uri path. */
  fun unregisterAsyncMeshCreator(baseUrl: String) {
    systemManager
        .findSystem(MeshCreationSystem::class)
        .meshManager
        .unregisterAsyncMeshCreator(baseUrl)
  }
}
