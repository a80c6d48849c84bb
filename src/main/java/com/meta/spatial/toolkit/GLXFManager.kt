package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.runtime.NativeHandleCleaner
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GLXFManager(val context: Context) {

  private val glxfInfoMap = mutableMapOf<String, GLXFInfo>()

  internal val rootEntityToGLXFInfoMap = mutableMapOf<Entity, GLXFInfo>()

  internal val uriToGLXFInfosMap = mutableMapOf<Uri, MutableList<GLXFInfo>>()

  private val reloadedGLXFUrisMap = mutableMapOf<Uri, Uri>()

  private var reloadType = GLXFReloadType.DELETE_AND_RECREATE_ENTITIES

  /**
   * The default creator ignores the node JSON.
   */
  private var defaultCreateEntity: (JSONObject?) -> Entity = { _ ->
    Entity.createGlobal()
  }

  private val fileLoader = GLXFFileLoader(context)
  private val entityManager =
      GLXFEntityManager(
          context, glxfInfoMap, rootEntityToGLXFInfoMap, uriToGLXFInfosMap, this::createGLXFInfo)
  internal val nodeFactory = GLXFNodeFactory(entityManager)
  private val reloadManager =
      GLXFReloadManager(
          fileLoader,
          entityManager,
          nodeFactory,
          this::createGLXFInfo,
          this::createGLXFInfoWithContents)

  /**
   * Throws NoSuchElementException for an unknown key. Use tryGetGLXFInfo to get null instead.
   */
  fun getGLXFInfo(keyName: String): GLXFInfo = glxfInfoMap.getValue(keyName)

  fun tryGetGLXFInfo(keyName: String): GLXFInfo? = glxfInfoMap.get(keyName)

  /**
   * Inflates a GLXF from the given uri.
   *
   * @param uri The uri of the GLXF file to load.
   * @param rootEntity The entity to use as the root of the GLXF.
   * @param keyName An optional key to associate with the GLXF. If specified and a GLXF with this
   * key has already been loaded, `null` is returned.
   * @param onLoaded A callback invoked once the GLXF has been inflated.
   * @return The GLXFInfo of this GLXF, or `null` if [keyName] is already in use.
   */
  suspend fun inflateGLXF(
      uri: Uri,
      rootEntity: Entity = defaultCreateEntity(null),
      keyName: String? = null,
      onLoaded: (GLXFInfo) -> Unit = {},
  ): GLXFInfo? {
    return inflateGLXF(uri, defaultCreateEntity, rootEntity, keyName, onLoaded)
  }

  /**
   * Inflates a GLXF from the given uri.
   *
   * @param uri The uri of the GLXF file to load.
   * @param overrideCreateEntity Used to create the entities of the GLXF's nodes.
   * @param rootEntity The entity to use as the root of the GLXF.
   * @param keyName An optional key to associate with the GLXF. If specified and a GLXF with this
   * key has already been loaded, `null` is returned.
   * @param onLoaded A callback invoked once the GLXF has been inflated.
   * @return The GLXFInfo of this GLXF, or `null` if [keyName] is already in use.
   */
  suspend fun inflateGLXF(
    uri: Uri,
    overrideCreateEntity: (JSONObject?) -> Entity = defaultCreateEntity,
    rootEntity: Entity = overrideCreateEntity(null),
    keyName: String? = null,
    onLoaded: (GLXFInfo) -> Unit = {},
  ): GLXFInfo? {
    // A duplicate key returns before anything is loaded. Unkeyed loads are never stored by key, so
    // they always proceed.
    if (keyName != null && glxfInfoMap.containsKey(keyName)) {
      return null
    }

    // The key is recorded only after loading succeeds, so a failed load leaves the key free.
    val glxfInfo = createGLXFInfo(uri, rootEntity, keyName, overrideCreateEntity)
    if (keyName != null) {
      glxfInfoMap[keyName] = glxfInfo
    }

    // Marks the root as a GLXF root. collectMeshLoadFutures uses this component to find nested
    // GLXFs.
    glxfInfo.rootEntity.setComponent(GLXF(uri))

    // onLoaded runs once here and is then kept on the info.
    onLoaded(glxfInfo)

    glxfInfo.onLoaded = onLoaded

    return glxfInfo
  }

  suspend fun inflateComposition(
    compositionName: String,
    assetFolderPath: String = "scenes",
    rootEntity: Entity = Entity.createGlobal(),
    keyName: String? = null,
    onLoaded: (GLXFInfo) -> Unit = {},
  ): GLXFInfo? {
    return inflateGLXF(
        Uri.parse("apk:///$assetFolderPath/$compositionName.glxf"), rootEntity, keyName, onLoaded)
  }

  fun getNestedGLXFInfo(parentInfo: GLXFInfo, childName: String): GLXFInfo? {
    val node = parentInfo.nodesByName[childName]
    // Returns non-null only when the named node's entity is itself a registered GLXF root.
    return node?.entity?.let { rootEntityToGLXFInfoMap[it] }
  }

  /**
   * An empty path returns parentInfo. The first name that doesn't resolve to a nested GLXF returns
   * null.
   */
  fun getNestedGLXFInfo(parentInfo: GLXFInfo, childNamePathList: List<String>): GLXFInfo? {
    var currentInfo: GLXFInfo? = parentInfo
    for (name in childNamePathList) {
      currentInfo = currentInfo?.let { getNestedGLXFInfo(it, name) }
      if (currentInfo == null) {
        break
      }
    }

    return currentInfo
  }

  fun hasGLXFInfoForUri(uri: Uri): Boolean {
    return uriToGLXFInfosMap.containsKey(uri) ||
        (uri.scheme == null && uriToGLXFInfosMap.containsKey(unschemedUriToAPKUri(uri)))
  }

  private fun unschemedUriToAPKUri(uri: Uri): Uri {
    return Uri.parse("apk:///${uri.path}")
  }

  suspend fun reloadGLXFsFromFile(oldFileName: Uri, newFileName: Uri, meshManager: MeshManager) =
      withContext(Dispatchers.Main) {
        // getValue throws NoSuchElementException if neither the uri nor its apk form was loaded.
        val glxfInfos =
            if (uriToGLXFInfosMap.containsKey(oldFileName)) {
              uriToGLXFInfosMap.getValue(oldFileName)
            } else {
              val modOldUri = unschemedUriToAPKUri(oldFileName)
              uriToGLXFInfosMap.getValue(modOldUri)
            }

        for (glxfInfo in glxfInfos) {
          reloadManager.reloadGLXFInfoFromFile(
              glxfInfo,
              reloadType,
              oldFileName,
              newFileName,
              meshManager,
          )
        }
      }

  fun deleteGLXF(glxfInfo: GLXFInfo, sweepUnusedMeshes: Boolean = false) {
    val meshManager = if (sweepUnusedMeshes) findMeshManager() else null
    // Tokens are collected before deleting, because deletion removes the nodes and map entries the
    // walk needs.
    val candidates = meshManager?.let { collectCandidateTokens(glxfInfo, it) } ?: emptySet()
    // The sweep runs only if the delete removed a map entry, so deleting an entity that is not a
    // registered GLXF root never schedules one.
    val beforeMapSize = rootEntityToGLXFInfoMap.size

    entityManager.deleteGLXFEntity(glxfInfo.rootEntity, glxfInfo)

    if (meshManager != null && candidates.isNotEmpty() &&
        rootEntityToGLXFInfoMap.size < beforeMapSize) {
      findMeshCacheSweepSystem()?.scheduleSweep(candidates)
      NativeHandleCleaner.nudgeGc()
    }
  }

  /**
   * Deletes a GLXF entity and all of its children.
   *
   * @param entity The root entity of the GLXF to delete.
   * @param sweepUnusedMeshes If true, schedules a [MeshCacheSweepSystem] sweep of the mesh load
   *   tokens used by this GLXF's subtree.
   */
  fun deleteGLXF(entity: Entity, sweepUnusedMeshes: Boolean = false) {
    val meshManager = if (sweepUnusedMeshes) findMeshManager() else null
    val candidates =
        meshManager?.let { mgr ->
          rootEntityToGLXFInfoMap[entity]?.let { collectCandidateTokens(it, mgr) }
        } ?: emptySet()
    val beforeMapSize = rootEntityToGLXFInfoMap.size

    entityManager.deleteGLXFEntity(entity, null)

    if (meshManager != null && candidates.isNotEmpty() &&
        rootEntityToGLXFInfoMap.size < beforeMapSize) {
      findMeshCacheSweepSystem()?.scheduleSweep(candidates)
      NativeHandleCleaner.nudgeGc()
    }
  }

  /**
   * Deletes a GLXF entity and all of its children, returning a set containing all of the
   * children's entities.
   *
   * @param entity The root entity of the GLXF to delete.
   * @param sweepUnusedMeshes If true, schedules a [MeshCacheSweepSystem] sweep of the mesh load
   *   tokens used by this GLXF's subtree.
   * @return A set containing all of the entities belonging to the GLXF to delete.
   */
  fun deleteGLXFEntityAndGetDeletedChildren(
      entity: Entity,
      sweepUnusedMeshes: Boolean = false,
  ): Set<Entity> {
    val meshManager = if (sweepUnusedMeshes) findMeshManager() else null
    val candidates =
        meshManager?.let { mgr ->
          rootEntityToGLXFInfoMap[entity]?.let { collectCandidateTokens(it, mgr) }
        } ?: emptySet()
    val beforeMapSize = rootEntityToGLXFInfoMap.size

    val entitySet = mutableSetOf<Entity>()

    entityManager.deleteGLXFEntity(entity, null, entitySet)
    // The root is dropped so the result holds only descendants.
    entitySet.remove(entity)

    if (meshManager != null && candidates.isNotEmpty() &&
        rootEntityToGLXFInfoMap.size < beforeMapSize) {
      findMeshCacheSweepSystem()?.scheduleSweep(candidates)
      NativeHandleCleaner.nudgeGc()
    }

    return entitySet
  }

  fun setReloadType(reloadType: GLXFReloadType) {
    this.reloadType = reloadType
  }

  fun setDefaultCreateEntity(overrideCreateEntity: (JSONObject?) -> Entity) {
    defaultCreateEntity = overrideCreateEntity
  }

  fun addReloadedGLXFUris(toReloadUris: Set<Uri>, basePath: File) {
    toReloadUris.forEach { toReloadUri ->
      val toReloadFile = File(toReloadUri.path)
      val prefixlessToReloadUri =
          if (toReloadFile.startsWith(basePath)) {
            val prefixlessRelativePath = toReloadFile.relativeTo(basePath).path
            Uri.parse(prefixlessRelativePath)
          } else {
            toReloadUri
          }

      val newUri = Uri.parse("file://" + basePath.resolve(toReloadFile).path)
      reloadedGLXFUrisMap[prefixlessToReloadUri] = newUri
    }
  }

  internal suspend fun createGLXFInfo(
      uri: Uri,
      rootEntity: Entity,
      keyName: String? = null,
      overrideCreateEntity: (JSONObject?) -> Entity = defaultCreateEntity
  ): GLXFInfo =
      withContext(Dispatchers.Main) {
        // Check if this file has been reloaded. If so, use the new file.
        val reloadedUri: Uri =
            reloadedGLXFUrisMap[uri] ?: reloadedGLXFUrisMap[Uri.parse(uri.path?.removePrefix("/") ?: "")] ?: uri
        // Localized resolution is applied after any reload substitution.
        val contentUri = LocalizedAssetResolver.resolve(reloadedUri)
        val content = fileLoader.loadGLXFContent(contentUri)

        // The info is keyed by the requested uri, not the reloaded or localized one, so later
        // lookups by the original uri still find it.
        return@withContext createGLXFInfoWithContents(content, uri, rootEntity, keyName, overrideCreateEntity)
      }

  internal suspend fun createGLXFInfoWithContents(
      json: JSONObject,
      uri: Uri,
      rootEntity: Entity = Entity.createGlobal(),
      keyName: String? = null,
      overrideCreateEntity: (JSONObject?) -> Entity = defaultCreateEntity
  ): GLXFInfo =
      withContext(Dispatchers.Main) {
        // Read the asset section.
        val assetObj = json.getJSONObject("asset")

        // Read the asset resources.
        val assets: List<GLXFAsset> =
            GLXFManagerAssetUtils.parseAssets(json.optJSONArray("assets") ?: JSONArray(), uri)

        // Ensure a transform exists.
        val componentManager =
            EntityContext.getComponentManager()
                ?: throw IllegalArgumentException("Required value was null.")
        // An existing Transform on the caller's root is kept.
        if (!rootEntity.dataModel.hasKey(rootEntity.id, componentManager.typeID(Transform::class))) {
          rootEntity.setComponent(Transform())
        }

        val nodeMap = mutableMapOf<Entity, GLXFNode>()
        val nodesByName = mutableMapOf<String, GLXFNode>()

        // Now read all nodes described in this file.
        val nodes = json.optJSONArray("nodes") ?: JSONArray()

        val entityIdToEntityMap = mutableMapOf<String, Entity>()
        // asset.version is required, and getString throws JSONException if it is missing. The
        // assets and nodes arrays default to empty.
        val spec = assetObj.getString("version")
        val experienceMode = assetObj.optBoolean("experience", false)
        val parsedNodes =
            nodeFactory.parseNodes(
                nodes,
                uri,
                assets,
                rootEntity,
                nodeMap,
                nodesByName,
                entityIdToEntityMap,
                overrideCreateEntity)

        val glxfInfo =
            GLXFInfo(
                this@GLXFManager,
                spec,
                experienceMode,
                assets,
                parsedNodes,
                rootEntity,
                uri,
                context,
                nodeMap,
                nodesByName,
                keyName,
                entityIdToEntityMap,
                overrideCreateEntity)

        // Nested roots are found through this map when a parent's allMeshesLoaded is wired, so a
        // nested info with no entry at that point adds no future.
        rootEntityToGLXFInfoMap[rootEntity] = glxfInfo
        // One uri can back several infos, and a reload updates every one of them.
        uriToGLXFInfosMap.getOrPut(uri) { mutableListOf() }.add(glxfInfo)

        // Populate GLXFInfo.allMeshesLoaded now that all nodes have been built.
        populateAllMeshesLoaded(glxfInfo)

        return@withContext glxfInfo
      }

  /**
   * Wires [GLXFInfo.allMeshesLoaded] to reflect when all of the GLXF's mesh entities have
   * finished loading.
   *
   * Walks `glxfInfo.nodes` once, collecting every Mesh entity's [SceneObjectSystem]
   * `sceneObject` future and every nested GLXF root's `allMeshesLoaded`. Those futures are
   * combined with `CompletableFuture.allOf`; failures propagate. If there is nothing to wait
   * for, it completes immediately with `null`.
   */
  internal fun populateAllMeshesLoaded(glxfInfo: GLXFInfo) {
    val receiver = glxfInfo.allMeshesLoaded
    // An already completed receiver is left as it is and not rewired.
    if (receiver.isDone) {
      return
    }

    val sceneObjectSystem =
        EntityContext.getSystemManager()?.findSystem(SceneObjectSystem::class)

    val awaits = ArrayList<CompletableFuture<*>>()
    collectMeshLoadFutures(glxfInfo, sceneObjectSystem, awaits)

    // With nothing to wait for, the receiver completes at once with null.
    if (awaits.isEmpty()) {
      receiver.complete(null)
      return
    }

    // allOf fails if any input fails, and that throwable is passed on to allMeshesLoaded.
    CompletableFuture.allOf(*awaits.toTypedArray()).whenComplete {
        _, throwable ->
      if (throwable != null) {
        receiver.completeExceptionally(throwable)
      } else {
        receiver.complete(null)
      }
    }
  }

  private fun collectMeshLoadFutures(
      glxfInfo: GLXFInfo,
      sceneObjectSystem: SceneObjectSystem?,
      out: MutableList<CompletableFuture<*>>
  ) {
    for (node in glxfInfo.nodes) {
      val entity = node.entity
      val componentManager =
          EntityContext.getComponentManager()
              ?: throw IllegalArgumentException("Required value was null.")
      // A Mesh entity is never also checked for GLXF. With no SceneObjectSystem, no mesh futures
      // are gathered.
      if (entity.dataModel.hasKey(entity.id, componentManager.typeID(Mesh::class))) {
        sceneObjectSystem?.getSceneObject(entity)?.let { out.add(it) }
        continue
      }

      val nestedComponentManager =
          EntityContext.getComponentManager()
              ?: throw IllegalArgumentException("Required value was null.")
      if (entity.dataModel.hasKey(entity.id, nestedComponentManager.typeID(GLXF::class))) {
        rootEntityToGLXFInfoMap[entity]?.allMeshesLoaded?.let { out.add(it) }
      }
    }
  }

  private fun findMeshManager(): MeshManager? =
      EntityContext.getSystemManager()?.tryFindSystem(MeshCreationSystem::class)?.meshManager

  private fun findMeshCacheSweepSystem(): MeshCacheSweepSystem? =
      EntityContext.getSystemManager()?.tryFindSystem(MeshCacheSweepSystem::class)

  private fun collectCandidateTokens(rootInfo: GLXFInfo, mm: MeshManager): Set<String> {
    val out = HashSet<String>()
    collectCandidateTokensInto(rootInfo, mm, out)
    return out
  }

  private fun collectCandidateTokensInto(info: GLXFInfo, mm: MeshManager, out: MutableSet<String>) {
    // Recurses through nested GLXF roots, skipping an entry that points back to the same info so a
    // node sharing its info's root cannot loop.
    for (node in info.nodes) {
      val entity = node.entity
      mm.computeLoadTokenForEntity(entity)?.let { out.add(it) }
      // Recurse into any nested GLXFInfo so nested-instance and node-level Mesh tokens cascade.
      rootEntityToGLXFInfoMap[entity]?.let { nested ->
        if (nested !== info) collectCandidateTokensInto(nested, mm, out)
      }
    }
  }

  companion object {
    /**
     * Returns true if the given file name has a supported GLXF extension.
     */
    fun isSupportedGLXFExtension(fileName: String): Boolean {
      // A name without a dot is compared whole. The comparison is case-sensitive, for example
      // "a.GLXF" yields "GLXF".
      return fileName.substringAfterLast('.') in SUPPORTED_GLXF_EXTENSIONS
    }
  }
}
