package com.meta.spatial.toolkit

import android.net.Uri
import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.runtime.ButtonClickEventArgs
import com.meta.spatial.runtime.ButtonDownEventArgs
import com.meta.spatial.runtime.ButtonHoverEventArgs
import com.meta.spatial.runtime.ButtonHoverMoveEventArgs
import com.meta.spatial.runtime.ButtonReleaseEventArgs
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.InputListener
import com.meta.spatial.runtime.NetworkedAssetLoader
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * meshCreators is the caller's own map, not a copy: findMeshCreator reads it and
 * unregisterMeshCreator removes entries from it, so both sides see each other's changes.
 */
class MeshManager(
    val scene: Scene,
    val meshCreators: HashMap<String, (Entity) -> SceneMesh>,
    val sceneObjectSystem: SceneObjectSystem,
) {

  /**
   * One scene-object future per entity; the previous future's finished object is destroyed before
   * a new future replaces it.
   */
  private val createdRenderObjects_: ConcurrentMap<Entity, CompletableFuture<SceneObject>> =
      ConcurrentHashMap()
  /**
   * Shared cache keyed by load token (resolved URI plus both overrides), so the same file with the
   * same overrides loads once for any number of entities; entries leave on useCache=false, on a
   * reload, on a failed download, in sweepUnusedMeshes and in destroy.
   */
  private val requestedMeshes_: ConcurrentMap<String, CompletableFuture<SceneMesh>> =
      ConcurrentHashMap()
  private val otherMeshes_: ConcurrentMap<Entity, SceneMesh> = ConcurrentHashMap()

  private val reloadedMeshes_: ConcurrentMap<Uri, Uri> = ConcurrentHashMap()

  // URI-based mesh creators for custom runtime mesh generation/mutation.
  // Keyed by base URL (scheme + authority + path) without query parameters.
  private val uriMeshCreators_: ConcurrentMap<String, (Entity, Uri) -> SceneMesh> =
      ConcurrentHashMap()

  // Async URI-based mesh creators for custom runtime mesh generation/mutation.
  // Keyed by base URL (scheme + authority + path) without query parameters.
  private val asyncUriMeshCreators_: ConcurrentMap<String, suspend (Entity, Uri) -> SceneMesh> =
      ConcurrentHashMap()

  /**
   * MainScope dispatches on the main thread by default, so launches without an explicit
   * dispatcher, such as the failed-download cleanup, run there.
   */
  private val scope: CoroutineScope = MainScope()

  // Single-threaded dispatcher for gfx:// mesh loading.
  private val gfxDispatcher = kotlinx.coroutines.Dispatchers.IO.limitedParallelism(1)

  // Introspection nodes
  private val introspectionHandles: List<com.meta.spatial.introspection.Handle>

  /**
   * Each node's reader is evaluated when the node is read, so it reports the live size of its map
   * rather than the size at construction.
   */
  init {
    // Register introspection nodes
    val handles = mutableListOf<com.meta.spatial.introspection.Handle>()

    // register throws IllegalStateException when the path is already taken, for example by a
    // second MeshManager; that node is logged and skipped so construction still succeeds.
    fun registerIntrospection(
        path: String,
        description: String,
        reader: () -> com.meta.spatial.introspection.Value,
    ) {
      try {
        val handle =
            com.meta.spatial.introspection.IntrospectionRegistry.register(
                com.meta.spatial.introspection.Node(
                    path = path,
                    type = com.meta.spatial.introspection.NodeType.Gauge,
                    visibility = com.meta.spatial.introspection.Visibility.Debug,
                    description = description,
                    reader = reader,
                    unit = "count",
                )
            )
        // Only handles that registered are kept, so destroy closes exactly these.
        handles.add(handle)
      } catch (e: IllegalStateException) {
        Log.w("MeshManager", "Introspection node already registered; skipping $path: ${e.message}")
      }
    }

    registerIntrospection(
        "/aether/assets/mesh_manager/scene_objects",
        "Scene objects created by MeshManager",
    ) {
      com.meta.spatial.introspection.Value.LongValue(createdRenderObjects_.size.toLong())
    }
    registerIntrospection(
        "/aether/assets/mesh_manager/requested_meshes",
        "Meshes requested and cached by URI",
    ) {
      com.meta.spatial.introspection.Value.LongValue(requestedMeshes_.size.toLong())
    }
    registerIntrospection(
        "/aether/assets/mesh_manager/other_meshes",
        "Directly-attached meshes (mesh:// scheme)",
    ) {
      com.meta.spatial.introspection.Value.LongValue(otherMeshes_.size.toLong())
    }
    registerIntrospection(
        "/aether/assets/mesh_manager/reloaded_uris",
        "Hot-reloaded mesh URI mappings",
    ) {
      com.meta.spatial.introspection.Value.LongValue(reloadedMeshes_.size.toLong())
    }

    introspectionHandles = handles
  }

  fun registerMeshCreator(baseUrl: String, creator: (Entity, Uri) -> SceneMesh) {
    val key = normalizeBaseUrl(baseUrl)
    uriMeshCreators_[key] = creator
  }

  /**
   * The legacy map is keyed by the raw string, so only the exact string it was registered with
   * removes that entry there.
   */
  fun unregisterMeshCreator(baseUrl: String) {
    val key = normalizeBaseUrl(baseUrl)
    uriMeshCreators_.remove(key)
    // Also remove it from meshCreators.
    meshCreators.remove(baseUrl)
  }

  /**
   * Async creators take precedence over sync creators with the same base in setMeshForEntity.
   */
  fun registerAsyncMeshCreator(baseUrl: String, creator: suspend (Entity, Uri) -> SceneMesh) {
    val key = normalizeBaseUrl(baseUrl)
    asyncUriMeshCreators_[key] = creator
  }

  fun unregisterAsyncMeshCreator(baseUrl: String) {
    val key = normalizeBaseUrl(baseUrl)
    asyncUriMeshCreators_.remove(key)
  }

  /**
   * If parsing throws, the raw string becomes the key unchanged.
   */
  private fun normalizeBaseUrl(url: String): String {
    return try {
      val parsed = Uri.parse(url)
      parsed.buildUpon().clearQuery().fragment(null).build().toString()
    } catch (e: Exception) {
      url
    }
  }

  /**
   * Lookup order: normalized base in uriMeshCreators_, then the full URI in meshCreators, then the
   * base in meshCreators; the first hit wins.
   */
  private fun findMeshCreator(uri: Uri): ((Entity, Uri) -> SceneMesh)? {
    // Try exact match on base URL first
    val base = uri.buildUpon().clearQuery().fragment(null).build().toString()
    uriMeshCreators_[base]?.let {
      return it
    }
    // meshCreators may be keyed by the full URI or by the base URL without parameters.
    meshCreators[uri.toString()]?.let {
      // Legacy creators take only the entity, so they are wrapped to ignore the Uri argument.
      return { entity, _ -> it(entity) }
    }
    meshCreators[base]?.let {
      return { entity, _ -> it(entity) }
    }
    return null
  }

  /**
   * Async creators are matched on the normalized base only; there is no legacy fallback.
   */
  private fun findAsyncMeshCreator(uri: Uri): (suspend (Entity, Uri) -> SceneMesh)? {
    val base = uri.buildUpon().clearQuery().fragment(null).build().toString()
    return asyncUriMeshCreators_[base]
  }

  // Prepares a Component meshDesc for loading. To use it with setMeshForEntity.
  fun preloadMesh(
      meshSimpleUri: Uri,
      meshFullPathUri: Uri,
      defaultShaderOverride: String,
      defaultSceneOverride: Int,
      useCache: Boolean = true,
  ) {

    // Preloading only warms requestedMeshes_ under the token setMeshForEntity would compute for
    // the same arguments; gfx and mesh URIs are never loaded here, so the call is a no-op for
    // them.
    when (meshFullPathUri.scheme) {
      "gfx" -> return
      "mesh" -> return
      else -> {}
    }

    val reloadedMeshFullPathUri = resolveReloadedMeshFullPathUri(meshSimpleUri, meshFullPathUri)
    val loadToken =
        computeLoadToken(reloadedMeshFullPathUri, defaultShaderOverride, defaultSceneOverride)
    // A reloaded URI differs from the original, so a hot-reloaded mesh always discards the cached
    // future and loads the new file.
    if (!useCache || reloadedMeshFullPathUri != meshFullPathUri) {
      requestedMeshes_.remove(loadToken)
    }

    // computeIfAbsent keeps one future per token even if calls race; the lambda only starts the
    // load and returns the pending future at once.
    requestedMeshes_.computeIfAbsent(loadToken) { _ ->
      val meshFuture = CompletableFuture<SceneMesh>()

      when (reloadedMeshFullPathUri.scheme) {
        "apk", "pak" -> {
          // apk and pak loaders get the whole URI string, while file loaders below get only the
          // path component.
          preloadFile(
              meshSimpleUri,
              reloadedMeshFullPathUri.toString(),
              defaultShaderOverride,
              defaultSceneOverride,
              meshFuture,
          )

          return@computeIfAbsent meshFuture
        }
        "file" -> {
          preloadFile(
              meshSimpleUri,
              reloadedMeshFullPathUri.path,
              defaultShaderOverride,
              defaultSceneOverride,
              meshFuture,
          )

          return@computeIfAbsent meshFuture
        }
        "http",
        "https" -> {
          val assetPathFuture =
              NetworkedAssetLoader.requestAsset(reloadedMeshFullPathUri, "glb")

          assetPathFuture.whenComplete { path, error ->
              if (error != null) {
                // Drop the failed entry so a later request downloads the mesh again.
                meshFuture.completeExceptionally(error)
                // The two-argument remove deletes the entry only if it still holds this failed
                // future, so a newer request stored under the same token is kept.
                scope.launch { requestedMeshes_.remove(loadToken, meshFuture) }
              } else {
                preloadFile(
                    meshSimpleUri,
                    path,
                    defaultShaderOverride,
                    defaultSceneOverride,
                    meshFuture,
                )
              }
            }

          return@computeIfAbsent meshFuture
        }
        else -> {
          TODO("Scheme not implemented yet")
        }
      }
    }
  }

  // Set meshDesc to a given entity.
  fun setMeshForEntity(
      entity: Entity,
      meshSimpleUri: Uri,
      meshFullPathUri: Uri,
      defaultShaderOverride: String,
      defaultSceneOverride: Int,
      useCache: Boolean = true,
  ) {

    // Order matters: the new scene-object future is obtained first, then the old scene object and
    // any owned mesh are destroyed before anything new is attached.
    val sceneObjectFuture = sceneObjectSystem.replaceOrReuseSceneObjectFuture(entity)
    createdRenderObjects_[entity]?.getNow(null)?.destroy()
    createdRenderObjects_[entity] = sceneObjectFuture
    // Only entity-owned meshes are destroyed here; a cached mesh may still be shown by other
    // entities.
    otherMeshes_.remove(entity)?.destroy()

    // GFX
    if (meshFullPathUri.scheme == "gfx") {
      // The gfx path is taken from meshSimpleUri, which computeLoadTokenFor mirrors when it builds
      // the gfx token.
      loadGfx(meshSimpleUri, entity, sceneObjectFuture)
      return
    }

    // Mesh (mesh://) — generate mesh via URI-based creator
    if (meshFullPathUri.scheme == "mesh") {
      // Prefer async creators, run on Dispatchers.Default.
      val asyncCreator = findAsyncMeshCreator(meshFullPathUri)
      // The creator runs on Dispatchers.Default and its result is handled on Main; if the
      // component no longer names this URI, the new mesh is destroyed instead of being attached.
      if (asyncCreator != null) {
        scope.launch(kotlinx.coroutines.Dispatchers.Default) {
          val createdMesh = asyncCreator(entity, meshFullPathUri)
          withContext(kotlinx.coroutines.Dispatchers.Main) {
            val meshComponent = entity.tryGetComponent<Mesh>()
            if (meshComponent?.mesh == meshSimpleUri) {
              attachMeshToEntity(entity, createdMesh, sceneObjectFuture)
              otherMeshes_[entity] = createdMesh
            } else {
              // Entity destroyed or its Mesh component changed; discard the created mesh.
              createdMesh.destroy()
            }
          }
        }
        return
      }
      // Sync creators run on the calling thread and attach immediately, with no check that the
      // component is unchanged.
      val creator = findMeshCreator(meshFullPathUri)
      if (creator != null) {
        val createdMesh = creator(entity, meshFullPathUri)
        attachMeshToEntity(entity, createdMesh, sceneObjectFuture)
        otherMeshes_[entity] = createdMesh
        return
      }
      throw Exception("No mesh creator found for $meshFullPathUri. Please call registerMeshCreator before.")
    }

    // Get reloaded mesh uri if exists
    val reloadedMeshFullPathUri = resolveReloadedMeshFullPathUri(meshSimpleUri, meshFullPathUri)
    val loadToken =
        computeLoadToken(reloadedMeshFullPathUri, defaultShaderOverride, defaultSceneOverride)
    if (!useCache || reloadedMeshFullPathUri != meshFullPathUri) {
      requestedMeshes_.remove(loadToken)
    }

    // When the token already exists, for example after a preload or another entity's request, no
    // new load starts and only the attach step below runs for this entity.
    val currentMeshFuture = requestedMeshes_.computeIfAbsent(loadToken) { _ ->
      val meshFuture = CompletableFuture<SceneMesh>()

      when (reloadedMeshFullPathUri.scheme) {
        "apk", "pak" -> {
          // Unlike preloadFile, loadFile reads the overrides from the entity's component at load
          // time instead of from the arguments.
          loadFile(meshSimpleUri, reloadedMeshFullPathUri.toString(), entity, meshFuture)

          return@computeIfAbsent meshFuture
        }
        "file" -> {
          loadFile(meshSimpleUri, reloadedMeshFullPathUri.path, entity, meshFuture)

          return@computeIfAbsent meshFuture
        }
        "http",
        "https" -> {
          // Load mesh file from network
          val assetPathFuture =
              NetworkedAssetLoader.requestAsset(reloadedMeshFullPathUri, "glb")

          assetPathFuture.whenComplete { path, error ->
            if (error != null) {
              // Drop the failed entry so a later request downloads the mesh again.
              meshFuture.completeExceptionally(error)
              scope.launch { requestedMeshes_.remove(loadToken, meshFuture) }
            } else {
              loadFile(meshSimpleUri, path, entity, meshFuture)
            }
          }

          return@computeIfAbsent meshFuture
        }
        else -> {
          TODO("Scheme not implemented yet")
        }
      }
    }

    // thenAccept runs right away if the future is already done; the main-thread check keeps a slow
    // load from replacing a mesh the entity switched to meanwhile.
    currentMeshFuture.thenAccept { mesh ->
      scope.launch(Dispatchers.Main) {
        val meshComponent = entity.tryGetComponent<Mesh>()
        if (meshComponent?.mesh != meshSimpleUri) {
          // Mesh component of the entity has been updated during the loading, ignore loaded mesh.
          return@launch
        }

        attachMeshToEntity(entity, mesh, sceneObjectFuture)
      }
    }
  }

  // Add a mesh directly to an entity.
  fun setMeshForEntityDirectly(entity: Entity, mesh: SceneMesh) {
    // Same replacement order as setMeshForEntity, but the given mesh becomes entity-owned and is
    // destroyed on the next replace, delete or destroy.
    val sceneObjectFuture = sceneObjectSystem.replaceOrReuseSceneObjectFuture(entity)
    val currentSceneObjectFuture = createdRenderObjects_[entity]
    if (currentSceneObjectFuture != null) {
      val sceneObject = currentSceneObjectFuture.getNow(null)
      sceneObject?.destroy()
    }
    createdRenderObjects_[entity] = sceneObjectFuture
    otherMeshes_[entity]?.destroy()
    attachMeshToEntity(entity, mesh, sceneObjectFuture)
    otherMeshes_[entity] = mesh
  }

  private fun loadGfx(
      path: Uri,
      entity: Entity,
      sceneObjectFuture: CompletableFuture<SceneObject>,
  ) {
    // A gfx URI without a path attaches nothing and leaves sceneObjectFuture pending.
    val pathString = path.path ?: return
    // The token ignores overrides, so every gfx request for the same path shares one future.
    val loadToken = computeGfxLoadToken(path)
    val gfxMeshFuture = requestedMeshes_.computeIfAbsent(loadToken) { _ ->
      val future = CompletableFuture<SceneMesh>()

      // Schedule work on the single-threaded dispatcher and reschedule if not ready.
      scope.launch(gfxDispatcher) {
        // Polls every second until the render model mesh is available; the loop also exits once
        // the future is done, for example after a sweep cancels it, and delay stops when the scope
        // is cancelled.
        while (!future.isDone) {
          val mesh = scene.loadRenderModelMesh(pathString)
          if (mesh != null) {
            future.complete(mesh)
          } else {
            // Back off to avoid tight spinning.
            delay(1000)
          }
        }
      }
      future
    }
    // Unlike the file paths, this attach does not check whether the entity's Mesh component still
    // names this URI.
    gfxMeshFuture.thenAccept { mesh ->
      scope.launch(Dispatchers.Main) {
        attachMeshToEntity(entity, mesh, sceneObjectFuture)
      }
    }
  }

  /**
   * Hops three times: on Main it checks the entity still wants this URI and reads its overrides,
   * on Default it loads the file, and back on Main it completes the future; if the first check
   * fails it returns without completing meshFuture.
   */
  private fun loadFile(
      loadingMeshUri: Uri,
      filename: String?,
      entity: Entity,
      meshFuture: CompletableFuture<SceneMesh>,
  ) {
    scope.launch(Dispatchers.Main) {
      filename ?: TODO("handle malformed URL")

      val mesh = entity.tryGetComponent<Mesh>()
      if (mesh == null) {
        return@launch
      }
      if (mesh.mesh != loadingMeshUri) {
        // The loading mesh is not part of the entity anymore.
        return@launch
      }

      val defaultShaderOverride = mesh.defaultShaderOverride
      val defaultSceneOverride = mesh.defaultSceneOverride

      scope.launch(Dispatchers.Default) {
        val renderMesh =
            SceneMesh.loadLocalFile(filename, defaultShaderOverride, defaultSceneOverride)
        scope.launch(Dispatchers.Main) {
          val meshComponent = entity.tryGetComponent<Mesh>()
          if (meshComponent?.mesh != loadingMeshUri) {
            // The loading mesh is not part of the entity anymore; the cached future is still
            // completed for other users of the same token.
            meshFuture.complete(renderMesh)
            return@launch
          }
          meshFuture.complete(renderMesh)
        }
      }
    }
  }

  /**
   * No entity is involved: overrides come from the arguments and the future is completed directly
   * on the Default thread.
   */
  private fun preloadFile(
      loadingMeshUri: Uri,
      filename: String?,
      defaultShaderOverride: String,
      defaultSceneOverride: Int,
      meshFuture: CompletableFuture<SceneMesh>,
  ) {
    filename ?: TODO("handle malformed URL")

    scope.launch(Dispatchers.Default) {
      val renderMesh =
          SceneMesh.loadLocalFile(filename, defaultShaderOverride, defaultSceneOverride)
      meshFuture.complete(renderMesh)
    }
  }

  // Complete the created scene object with the provided mesh and add it to the scene.
  // The caller must make sure the entity still has the expected Mesh component.
  private fun attachMeshToEntity(
      entity: Entity,
      mesh: SceneMesh,
      sceneObjectFuture: CompletableFuture<SceneObject>,
  ) {
    // Without a data model the method returns early, so sceneObjectFuture is never completed.
    val model = EntityContext.getDataModel() ?: return

    val named = entity.tryGetComponent<Named>()
    val visible = entity.tryGetComponent<Visible>()
    // Entities without a Named component get the name "unknown".
    val sceneObject = SceneObject(scene, mesh, named?.name ?: "unknown", entity)
    if (visible != null) {
      sceneObject.setIsVisible(visible.isVisible)
    }
    sceneObject.addInputListener(
        object : InputListener {
          override fun onHoverStart(receiver: SceneObject, sourceOfInput: Entity) {
            model.sendEvent(entity, "hover", ButtonHoverEventArgs.fromHitInfo(true, model))
          }

          override fun onHoverStop(receiver: SceneObject, sourceOfInput: Entity) {
            model.sendEvent(entity, "hover", ButtonHoverEventArgs.fromHitInfo(false, model))
          }

          override fun onClick(receiver: SceneObject, hitInfo: HitInfo, sourceOfInput: Entity) {
            model.sendEvent(entity, "buttonclick", ButtonClickEventArgs.fromHitInfo(hitInfo, model))
          }

          // changed marks buttons whose state moved and clicked marks buttons now held; for
          // example changed=0b0110 and clicked=0b0100 send buttondown for 0b0100 and buttonrelease
          // for 0b0010.
          override fun onInput(
              receiver: SceneObject,
              hitInfo: HitInfo,
              sourceOfInput: Entity,
              changed: Int,
              clicked: Int,
              downTime: Long,
          ): Boolean {
            // Buttons that changed and are now pressed.
            var toProcess = changed and clicked

            while (toProcess != 0) {
              // x and (x-1).inv() isolates the lowest set bit: 0b0110 and 0b0101.inv() gives
              // 0b0010.
              val lowestOneBit = toProcess and (toProcess - 1).inv()
              model.sendEvent(
                  entity,
                  "buttondown",
                  ButtonDownEventArgs.fromHitInfo(hitInfo, model, lowestOneBit),
              )
              // Clearing the handled bit means the loop runs once per set bit.
              toProcess = toProcess and lowestOneBit.inv()
            }

            // Buttons that changed and are now released.
            toProcess = clicked.inv() and changed
            while (toProcess != 0) {
              val lowestOneBit = toProcess and (toProcess - 1).inv()
              model.sendEvent(
                  entity,
                  "buttonrelease",
                  ButtonReleaseEventArgs.fromHitInfo(hitInfo, model, lowestOneBit),
              )
              toProcess = toProcess and lowestOneBit.inv()
            }

            // hover_move is sent on every input callback, even when no button changed.
            model.sendEvent(
                entity,
                "hover_move",
                ButtonHoverMoveEventArgs.fromHitInfo(hitInfo, model),
            )

            return false
          }
        }
    )

    // The future is completed only after visibility and the listener are set, so anyone waiting on
    // it gets a fully configured object.
    sceneObjectFuture.complete(sceneObject)
    val meshComponent = entity.tryGetComponent<Mesh>()
    if (meshComponent != null) {
        PerfLogger.endTiming("Generating Mesh: ${meshComponent.mesh}")
    }
  }

  /**
   * Returns null while the entity has no scene object or its future is still pending, because
   * getNow(null) does not wait.
   */
  fun retrieveAssociatedMeshFilesForEntity(entity: Entity): Array<Uri>? {
    val createdRenderObject = createdRenderObjects_[entity]
    val renderObject = createdRenderObject?.getNow(null)
    return renderObject?.mesh?.associatedFiles
  }

  fun addReloadedMeshes(toReloadUris: Set<Uri>, basePath: File) {
    for (toReloadUri in toReloadUris) {
      // The !! throws if a URI has no path.
      val absoluteFilePath = File(toReloadUri.path!!)

      var originalFileUri = toReloadUri
      // File.startsWith compares whole path components; e.g. basePath /data/app and
      // /data/app/models/a.glb give the key "models/a.glb", while files outside basePath keep
      // their full URI as the key.
      if (absoluteFilePath.startsWith(basePath)) {
        originalFileUri = Uri.parse(absoluteFilePath.relativeTo(basePath).path)
      }

      val reloadedFileUri = Uri.parse("file://${basePath.resolve(absoluteFilePath).path}")
      reloadedMeshes_[originalFileUri] = reloadedFileUri

      Log.d("MeshManager", "Adding reloaded mesh: $originalFileUri -> $reloadedFileUri")
    }
  }

  /**
   * Cancelling the removed future makes a later complete from a pending load have no effect; the
   * shared cached mesh stays in requestedMeshes_ until a sweep.
   */
  fun deleteMeshForEntity(entity: Entity) {
    sceneObjectSystem.removeSceneObject(entity)
    val removedFuture = createdRenderObjects_.remove(entity)
    removedFuture?.getNow(null)?.destroy()
    removedFuture?.cancel(false)
    otherMeshes_.remove(entity)?.destroy()
  }

  /**
   * Tries the simple URI, then its path without a leading slash, then falls back to the full path;
   * e.g. "/models/a.glb" is also looked up as "models/a.glb", the form addReloadedMeshes stores
   * for files under basePath.
   */
  private fun resolveReloadedMeshFullPathUri(meshSimpleUri: Uri, meshFullPathUri: Uri): Uri {
    val reloadedMeshFullPathUri = reloadedMeshes_[meshSimpleUri]
    if (reloadedMeshFullPathUri == null) {
      // If we remove the "/" the absolute path file prefix, the reloaded might work
      // because we assume the Uri to reloaded are the original one without the basePath.
      // MeshCreator can complete file:// Uris to add the basePath.
      val meshSimpleWithoutLeadingSlashUri =
          Uri.parse(meshSimpleUri.path?.removePrefix("/") ?: "")
      return reloadedMeshes_[meshSimpleWithoutLeadingSlashUri] ?: meshFullPathUri
    }
    return reloadedMeshFullPathUri
  }

  private fun computeLoadToken(
      reloadedMeshFullPathUri: Uri,
      defaultShaderOverride: String,
      defaultSceneOverride: Int,
  ): String {
    // Both overrides are part of the key, so one file loaded with two different shader overrides
    // gets two separate cache entries.
    return "$reloadedMeshFullPathUri|$defaultShaderOverride|$defaultSceneOverride"
  }

  // gfx:// meshes ignore defaultSceneOverride/defaultShaderOverride, so the token omits them.
  private fun computeGfxLoadToken(path: Uri): String {
    return "$path|1.0f|"
  }

  /**
   * Returns the [requestedMeshes_] cache key that [setMeshForEntity] would use for the given
   * component parameters, or null for the mesh:// scheme, which never registers a cache entry.
   * Reloaded-uri remapping is applied. Use together with [cachedMeshTokens] and
   * [sweepUnusedMeshes] to sweep orphaned cache entries.
   */
  fun computeLoadTokenFor(
      meshSimpleUri: Uri,
      meshFullPathUri: Uri,
      defaultShaderOverride: String,
      defaultSceneOverride: Int,
  ): String? {
    // The gfx token is built from the simple URI because loadGfx is called with meshSimpleUri.
    return when (meshFullPathUri.scheme) {
      "mesh" -> null
      "gfx" -> computeGfxLoadToken(meshSimpleUri)
      else ->
          computeLoadToken(
              resolveReloadedMeshFullPathUri(meshSimpleUri, meshFullPathUri),
              defaultShaderOverride,
              defaultSceneOverride,
          )
    }
  }

  fun computeLoadTokenForEntity(entity: Entity): String? {
    val meshComponent = entity.tryGetComponent<Mesh>() ?: return null
    val meshSimpleUri = meshComponent.mesh
    if (meshSimpleUri.scheme == "mesh") {
      return null
    }
    val baseHref = Uri.parse("apk:///")
    val fullPathUri =
        LocalizedAssetResolver.resolve(meshSimpleUri.makeRelativeToBase(baseHref))
    return computeLoadTokenFor(
        meshSimpleUri,
        fullPathUri,
        meshComponent.defaultShaderOverride,
        meshComponent.defaultSceneOverride,
    )
  }

  /**
   * Only the given candidates are considered; a candidate is freed unless some entity with a Mesh
   * component currently yields the same token, and candidates absent from the cache are skipped
   * without being counted.
   */
  fun sweepUnusedMeshes(candidateTokens: Set<String>): Int {
    if (candidateTokens.isEmpty()) return 0

    val inUse = HashSet<String>()
    Query.where { has(Mesh.id) }.eval().forEach { entity ->
      computeLoadTokenForEntity(entity)?.let { inUse.add(it) }
    }

    var destroyed = 0
    for (token in candidateTokens) {
      if (token in inUse) continue
      val future = requestedMeshes_.remove(token) ?: continue
      // getNow throws on a failed or cancelled future, so those entries are only cancelled, not
      // destroyed; cancelling also makes any late complete from a loader have no effect.
      if (!future.isCompletedExceptionally) future.getNow(null)?.destroy()
      future.cancel(false)
      destroyed++
    }
    if (destroyed > 0) {
      Log.i(
          "MeshManager",
          "sweepUnusedMeshes: freed $destroyed cached meshes; ${requestedMeshes_.size} remain",
      )
    }
    return destroyed
  }

  /**
   * Returns a snapshot copy, so callers can pass it to sweepUnusedMeshes while the cache keeps
   * changing.
   */
  fun cachedMeshTokens(): Set<String> = requestedMeshes_.keys.toSet()

  private fun Uri.makeRelativeToBase(baseHref: Uri): Uri {
    if (scheme != null) {
      return this
    }

    return Uri.withAppendedPath(baseHref, this.toString()).normalizeScheme()
  }

  internal fun putRequestedMeshFutureForTest(
      token: String,
      future: CompletableFuture<SceneMesh>,
  ) {
    requestedMeshes_[token] = future
  }

  /**
   * The scope is cancelled first, so no queued main-thread or background callback attaches meshes
   * while the maps are torn down, and any later launch on it does not run.
   */
  fun destroy() {
    Log.i("MeshManager", "Destroying MeshManager")
    introspectionHandles.forEach { it.close() }
    scope.cancel()

    for ((entity, sceneObjectFuture) in createdRenderObjects_) {
      sceneObjectSystem.removeSceneObject(entity)
      sceneObjectFuture?.getNow(null)?.destroy()
      sceneObjectFuture?.cancel(false)
    }
    createdRenderObjects_.clear()

    for ((_, meshFuture) in requestedMeshes_) {
      // The same guard as in the sweep keeps getNow from throwing on failed or cancelled futures.
      if (!meshFuture.isCompletedExceptionally) meshFuture.getNow(null)?.destroy()
      meshFuture?.cancel(false)
    }
    requestedMeshes_.clear()

    // Owned meshes belong to one entity each, so all are destroyed without checking other users.
    for ((_, mesh) in otherMeshes_) {
      mesh.destroy()
    }
    otherMeshes_.clear()
    NetworkedAssetLoader.destroy()
  }
}
