package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages reloading of GLXF files and their associated nodes
 */
internal class GLXFReloadManager(
    private val fileLoader: GLXFFileLoader,
    private val entityManager: GLXFEntityManager,
    private val nodeFactory: GLXFNodeFactory,
    private val createGLXFInfoCall:
        suspend (
            Uri,
            Entity,
            String?,
            ((JSONObject?) -> Entity),
        ) -> GLXFInfo,
    private val createGLXFInfoWithContentsCall:
        suspend (
            JSONObject,
            Uri,
            Entity,
            String?,
            ((JSONObject?) -> Entity),
        ) -> GLXFInfo,
) {

  /**
   * Reloads a GLXFInfo from Uri with a specific reload mode.
   *
   * @param info The GLXFInfo to reload
   * @param reloadType The type of reload to perform
   * @param oldFileName The Uri the assets of the GLXF file are resolved against
   * @param newFileName The Uri of the GLXF file to load
   * @param meshManager The MeshManager needed for reloading meshes
   */
  suspend fun reloadGLXFInfoFromFile(
      info: GLXFInfo,
      reloadType: GLXFReloadType,
      oldFileName: Uri,
      newFileName: Uri,
      meshManager: MeshManager,
  ) {
    // The file is read once, before branching, and both reload modes work from this parsed
    // content.
    val newGLXFContent = fileLoader.loadGLXFContent(newFileName)

    when (reloadType) {
      GLXFReloadType.DELETE_AND_RECREATE_ENTITIES -> {
        // This mode acts only when an onLoaded callback is set; without one, the info and its
        // entities are left untouched.
        info.onLoaded?.let { onLoadedFunction ->
          entityManager.deleteGLXFEntity(info.rootEntity, null)
          val createEntityFunction = info.overrideCreateEntity
          // Assets still resolve against oldFileName. The new root comes from
          // createEntityFunction(null), and the key name carries over.
          val glxfInfo2 =
              createGLXFInfoWithContentsCall(
                  newGLXFContent,
                  oldFileName,
                  createEntityFunction(null),
                  info.keyName,
                  createEntityFunction,
              )
          // The callback runs on the new info before it is attached, and it stays attached so
          // later reloads of glxfInfo2 can use it again.
          onLoadedFunction.invoke(glxfInfo2)
          glxfInfo2.onLoaded = onLoadedFunction
        }
      }
      GLXFReloadType.KEEP_EXISTING_ENTITIES -> {
        // getJSONArray throws if "nodes" is missing, while "assets" is optional and becomes an
        // empty list when absent.
        val jsonNodesArray = newGLXFContent.getJSONArray("nodes") ?: JSONArray()
        val jsonAssetsArray = newGLXFContent.optJSONArray("assets") ?: JSONArray()
        // New assets resolve against oldFileName, the same base the existing assets were resolved
        // against.
        val newAssets = GLXFManagerAssetUtils.parseAssets(jsonAssetsArray, oldFileName)
        // The diff is taken against info.assets before it is replaced at the end of this branch.
        val changedAssets = GLXFManagerAssetUtils.getChangedAssetsSet(info.assets, newAssets)
        val createEntityFunction = info.overrideCreateEntity
        // The context shares info's maps, so parsing extra nodes writes straight into nodeMap,
        // nodesByName and entityIdToEntityMap.
        val parsingContext =
            GLXFNodeFactory.NodeParsingContext(
                jsonNodesArray,
                newFileName,
                newAssets,
                info.rootEntity,
                info.nodeMap,
                info.nodesByName,
                info.entityIdToEntityMap,
                createEntityFunction,
            )
        // Parse extra GLXFNodes if the new GLXFNodes list is larger
        if (jsonNodesArray.length() > info.nodes.size) {
          // This must run before updateReloadedNodes, which reads info.nodes[index] for every
          // index in the new array.
          info.nodes = parseExtraNodes(info.nodes, parsingContext)
          // Attribute references are set up again so they can reach the entities just created for
          // the extra nodes.
          entityManager.setupEntityAttributeReferences(info.entityIdToEntityMap)
        }
        // update GLXFNodes
        updateReloadedNodes(
            info,
            jsonNodesArray,
            newAssets,
            changedAssets,
            meshManager,
            createEntityFunction,
        )
        // Remove extra GLXFNodes if the new GLXFNodes list is smaller
        if (jsonNodesArray.length() < info.nodes.size) {
          // This runs after the update pass, which only visits indices below the new length, so
          // the tail nodes are never updated before they are destroyed.
          removeExtraNodes(info, jsonNodesArray.length())
        }

        // Replace old asset list with new one
        info.assets = newAssets
      }
    }
  }

  /**
   * Parses extra nodes for the GLXFInfo
   *
   * <p>This method is called when the new GLXFNodes list is larger than the current one. It parses
   * the additional nodes and returns the complete node list.
   *
   * @param currentNodes The current list of nodes in the GLXFInfo
   * @param parsingContext The context for parsing nodes
   * @return A list of all parsed nodes
   */
  private suspend fun parseExtraNodes(
      currentNodes: List<GLXFNode>,
      parsingContext: GLXFNodeFactory.NodeParsingContext,
  ): MutableList<GLXFNode> {
    // Null slots are placeholders so nodes can be filled by index. For example, with 3 current
    // nodes and 5 in the file, slots 0–2 are copied and slots 3 and 4 are parsed.
    val tempGlxfNodes: MutableList<GLXFNode?> =
        MutableList<GLXFNode?>(parsingContext.jsonArray.length()) { null }

    // Copy existing nodes to the new list
    for (index in currentNodes.indices) {
      tempGlxfNodes[index] = currentNodes[index]
    }

    // Parse new extra nodes
    for (index in currentNodes.size..<parsingContext.jsonArray.length()) {
      nodeFactory.parseNode(index, tempGlxfNodes, parsingContext)
    }

    // Every slot is expected to be filled by the two loops above.
    return nodeFactory.makeGLXFListNonNullable(tempGlxfNodes)
  }

  /**
   * Updates all reloaded nodes with new values
   *
   * <p>This method iterates through all nodes in the new GLXF file and updates the corresponding
   * nodes in the GLXFInfo.
   *
   * @param glxfInfo The GLXFInfo to update
   * @param newNodes The array of new nodes from the GLXF file
   * @param newAssets The list of new assets from the GLXF file
   * @param changedAssets The set of indices of changed assets in newAssets
   * @param meshManager The MeshManager needed for reloading meshes when an on-device ASM asset is
   *   changed in the new GLXF file
   * @param overrideCreateEntity The function which creates an entity for a node in the GLXFInfo
   */
  private suspend fun updateReloadedNodes(
      glxfInfo: GLXFInfo,
      newNodes: JSONArray,
      newAssets: List<GLXFAsset>,
      changedAssets: Set<Int>,
      meshManager: MeshManager,
      overrideCreateEntity: (JSONObject?) -> Entity,
  ) {
    // One set is shared across the whole pass, so a node already reached as someone's child is
    // skipped when the outer loop gets to its index.
    val reloadedNodesIndices = mutableSetOf<Int>()
    for (index in 0..<newNodes.length()) {
      updateReloadedNode(
          glxfInfo,
          newNodes,
          newAssets,
          changedAssets,
          meshManager,
          index,
          reloadedNodesIndices,
          overrideCreateEntity,
      )
    }
  }

  /**
   * Updates a single reloaded node with new values
   *
   * <p>This method handles the update of an individual node, including converting between leaf and
   * internal node types as needed.
   *
   * @param glxfInfo The GLXFInfo containing the node to update
   * @param newNodes The array of new nodes
   * @param newAssets The list of new assets
   * @param changedAssets The set of indices of changed assets in newAssets
   * @param meshManager The MeshManager needed for reloading meshes when an on-device ASM asset is
   *   changed in the new GLXF file
   * @param index The index of the node to update
   * @param reloadedNodesIndices Set of already processed node indices
   * @param overrideCreateEntity The function which creates an entity for a node in the GLXFInfo
   */
  private suspend fun updateReloadedNode(
      glxfInfo: GLXFInfo,
      newNodes: JSONArray,
      newAssets: List<GLXFAsset>,
      changedAssets: Set<Int>,
      meshManager: MeshManager,
      index: Int,
      reloadedNodesIndices: MutableSet<Int>,
      overrideCreateEntity: ((JSONObject?) -> Entity),
  ) {
    // RECURSIVE FUNCTION: SkIP IF NODE IS ALREADY PROCESSED
    if (reloadedNodesIndices.contains(index)) return else reloadedNodesIndices.add(index)

    val newNode = newNodes.getJSONObject(index)
    // The node is validated before any of its keys are read.
    nodeFactory.checkGLXFNodeIsValid(newNode)

    // This index exists because info.nodes was grown to at least the new node count before this
    // pass.
    var reload = glxfInfo.nodes[index]

    // There are four cases. A node with "children" that is already internal is updated in place. A
    // leaf that gains "children" becomes internal. An internal node without "children" becomes a
    // leaf. A leaf without "children" falls through unchanged.
    when {
      newNode.has("children") -> {
        reload =
            if (reload is GLXFInternalNode) {
              reloadInternalNodeContents(
                  reload,
                  glxfInfo,
                  index,
                  newNodes,
                  newAssets,
                  changedAssets,
                  meshManager,
                  reloadedNodesIndices,
                  overrideCreateEntity,
              )
              reload
            } else {
              // Any node that is not a GLXFInternalNode is taken to be a GLXFLeafNode here.
              reloadLeafNodeAsInternalNode(
                  reload as GLXFLeafNode,
                  glxfInfo,
                  index,
                  newNodes,
                  newAssets,
                  changedAssets,
                  meshManager,
                  reloadedNodesIndices,
                  overrideCreateEntity,
              )
            }
      }
      reload is GLXFInternalNode -> {
        // Old children are updated and moved under the root before the node drops them.
        removeChildrenNodes(
            reload,
            reload.childrenIndices,
            glxfInfo,
            newNodes,
            newAssets,
            changedAssets,
            meshManager,
            reloadedNodesIndices,
            overrideCreateEntity,
        )
        // The leaf keeps the same entity, so the components already on it remain.
        reload = GLXFLeafNode(reload.entity, reload.transform, reload.name, reload.asset)
      }
    }

    if (newNode.has("asset")) {
      val assetIndex = if (newNode.has("asset")) newNode.getInt("asset") else null
      // The index is checked against newAssets.size before it is used to index the list.
      GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, newAssets.size)
      val newAsset = if (assetIndex != null) newAssets[assetIndex] else GLXFAsset.nullGLXFAsset()
      // This also runs for internal nodes, since they can carry an asset too.
      reloadLeafNodeContents(
          reload,
          newAsset,
          meshManager,
          glxfInfo.uri,
          overrideCreateEntity,
      )
    } else if (reload.asset != GLXFAsset.nullGLXFAsset()) {
      // The "asset" key was removed, so the nested GLXF info and the mesh are cleared, and the
      // node falls back to the null asset.
      entityManager.removeGLXFInfoFromEntity(reload.entity, mutableSetOf())
      meshManager.deleteMeshForEntity(reload.entity)
      reload.asset = GLXFAsset.nullGLXFAsset()
    }

    // Transform reloading
    GLXFManagerTransformUtils.reloadGLXFNodeTransformOnNode(reload, newNode)

    // Name reloading
    reload.let { reloadGLXFNodeName(it, newNode, glxfInfo) }

    // Put the new node back in
    glxfInfo.nodeMap[reload.entity] = reload

    // The node object may have been replaced by a conversion, so it is written back by index. The
    // nodeMap key stays valid because the entity is unchanged.
    glxfInfo.nodes[index] = reload
  }

  /**
   * Reloads contents of a leaf node
   *
   * <p>This method updates the contents of a leaf node, which may involve changing its associated
   * asset or (sub) nodes if it represents a GLXF file.
   *
   * @param node The node to update
   * @param newAsset The new asset for this node
   * @param meshManager The MeshManager needed for reloading meshes when an on-device ASM asset is
   *   changed in the new GLXF file
   * @param assetUri The Uri for the GLXF file
   * @param overrideCreateEntity The function which creates an entity for a node in the GLXFInfo
   */
  private suspend fun reloadLeafNodeContents(
      node: GLXFNode,
      newAsset: GLXFAsset,
      meshManager: MeshManager,
      assetUri: Uri,
      overrideCreateEntity: ((JSONObject?) -> Entity),
  ) {
    val newAssetPath = newAsset.uri.path
    val reloadedAssetPath = node.asset.uri.path

    // Content is swapped only when the path differs; node.asset is still replaced either way.
    if (newAssetPath != reloadedAssetPath) {
      // Remove the old content, depending on ASM asset or GLXF file
      if (reloadedAssetPath != null && GLXFManager.isSupportedGLXFExtension(reloadedAssetPath)) {
        entityManager.removeGLXFInfoFromEntity(node.entity, mutableSetOf())
      } else {
        meshManager.deleteMeshForEntity(node.entity)
        // Without a system manager, panel deletion is skipped.
        EntityContext.getSystemManager?.invoke()?.let { systemManager ->
          systemManager.findSystem<PanelCreationSystem>()?.delete(node.entity)
        }
      }

      // A null new path leaves the entity with its old content removed and nothing in its place.
      newAssetPath?.let { path ->
        if (GLXFManager.isSupportedGLXFExtension(path)) {
          // NEW VALUE IS A GLXF:
          // generate GLXFInfo from new GLXF content and add to GLXFManager
          createGLXFInfoCall(
              newAsset.uri,
              node.entity,
              null,
              overrideCreateEntity,
          )
        } else {
          // ASM Uri takes the scheme of the base Uri; "apk" Uris get an extra slash
          val asmUri =
              Uri.parse(
                  if (assetUri.scheme != null)
                      assetUri.scheme + "://" + (if (assetUri.scheme == "apk") "/" else "") + path
                  else path
              )
          // For on-device ASM files, check if entity already has a Mesh component
          if (node.entity.hasComponent<Mesh>()) {
            // Entity already has a Mesh component, so reload it with the new Uri
            val reloadedMesh = node.entity.getComponent<Mesh>()
            // The existing Mesh is edited and set again so the change is written back, and its
            // other fields are kept.
            reloadedMesh.mesh = asmUri
            node.entity.setComponent(reloadedMesh)
          } else {
            node.entity.setComponent(
                Mesh(
                    asmUri,
                ),
            )
          }
        }
      }
    }

    // Update asset in GLXFInfo.nodes
    node.asset = newAsset
  }

  /**
   * Converts a leaf node to an internal node
   *
   * <p>Creates a new internal node with the same contents as the reloading leaf node, then adds
   * all children of the new node to it.
   *
   * @param reloadingNode The leaf node being converted
   * @param glxfInfo The GLXFInfo containing the node
   * @param index The index of the node being converted
   * @param newNodes The array of new nodes
   * @param newAssets The list of new GLXF assets
   * @param changedAssets The set of indices of changed assets in newAssets
   * @param meshManager The MeshManager needed for reloading meshes when an on-device ASM asset is
   *   changed in the new GLXF file
   * @param reloadedNodesIndices Set of already processed node indices
   * @param overrideCreateEntity The function which creates an entity for a node in the GLXFInfo
   */
  private suspend fun reloadLeafNodeAsInternalNode(
      reloadingNode: GLXFLeafNode,
      glxfInfo: GLXFInfo,
      index: Int,
      newNodes: JSONArray,
      newAssets: List<GLXFAsset>,
      changedAssets: Set<Int>,
      meshManager: MeshManager,
      reloadedNodesIndices: MutableSet<Int>,
      overrideCreateEntity: ((JSONObject?) -> Entity),
  ): GLXFNode {
    // The replacement keeps the leaf's entity, transform, name and asset.
    var reloadedNode =
        GLXFInternalNode(
            reloadingNode.entity,
            reloadingNode.transform,
            reloadingNode.name,
            reloadingNode.asset,
        )
    // It is stored before the children are added, so recursive calls that read nodes[index] see
    // the internal node.
    glxfInfo.nodes[index] = reloadedNode

    // RECURSIVE FUNCTION: SINCE NODE IS REPLACED ON NODE LIST GET NEW REFERENCE
    reloadedNode = glxfInfo.nodes[index] as GLXFInternalNode

    val improperJsonObject = newNodes.getJSONObject(index)
    val childrenArray = improperJsonObject.getJSONArray("children")
    for (childIndex in 0..<childrenArray.length()) {
      val childNodeIndex = childrenArray.getInt(childIndex)
      // Each child is updated recursively, then parented to this node.
      addNewChildNode(
          reloadedNode,
          childNodeIndex,
          glxfInfo,
          newNodes,
          newAssets,
          changedAssets,
          meshManager,
          reloadedNodesIndices,
          overrideCreateEntity,
      )
    }

    return reloadedNode
  }

  /**
   * Converts an internal node to a leaf node
   *
   * This internal node's content is removed, including its children, if it is an internal node.
   *
   * @param reloadingNode The internal node being converted
   * @param glxfInfo The GLXFInfo containing the node
   * @param index The index of the node being converted
   * @param newNodes The array of new nodes
   * @param newAssets The list of new GLXF assets
   * @param changedAssets The set of indices of changed assets in newAssets
   * @param meshManager The MeshManager needed for reloading meshes when an on-device ASM asset is
   *   changed in the new GLXF file
   * @param reloadedNodesIndices Set of already processed node indices
   * @param overrideCreateEntity The function which creates an entity for a node in the GLXFInfo
   */
  private suspend fun reloadInternalNodeasLeafNode(
      reloadingNode: GLXFInternalNode,
      glxfInfo: GLXFInfo,
      index: Int,
      newNodes: JSONArray,
      newAssets: List<GLXFAsset>,
      changedAssets: Set<Int>,
      meshManager: MeshManager,
      reloadedNodesIndices: MutableSet<Int>,
      overrideCreateEntity: ((JSONObject?) -> Entity),
  ): GLXFNode {
    val newNode = newNodes.getJSONObject(index)
    // Getting asset index
    val assetIndex = if (newNode.has("asset")) newNode.getInt("asset") else null
    // A bad asset index fails here, before any child is detached.
    GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, newAssets.size)

    // Get children indices
    val oldChildrenIndices = reloadingNode.childrenIndices
    removeChildrenNodes(
        reloadingNode,
        oldChildrenIndices,
        glxfInfo,
        newNodes,
        newAssets,
        changedAssets,
        meshManager,
        reloadedNodesIndices,
        overrideCreateEntity,
    )

    // Getting asset
    val newAsset =
        if (assetIndex != null) {
          val asset = newAssets[assetIndex]
          val component = GLXFManagerAssetUtils.getComponentFromGLXFAsset(asset)

          // Check if asset is a GLXF
          if (component is GLXF) {
            // Create a GLXFInfo for the nested GLXF
            createGLXFInfoCall(
                asset.uri,
                reloadingNode.entity,
                null,
                overrideCreateEntity,
            )
          }

          reloadingNode.entity.setComponent(component)
          // The component is recycled only after setComponent has taken it.
          component.recycle()
          asset
        } else {
          GLXFAsset.nullGLXFAsset()
        }

    glxfInfo.nodes[index] =
        GLXFLeafNode(
            reloadingNode.entity,
            reloadingNode.transform,
            reloadingNode.name,
            newAsset,
        )

    return glxfInfo.nodes[index]
  }

  /**
   * Reloads contents of an internal node
   *
   * <p>Updates the children of the internal node, adding new children if necessary and removing
   * children that are no longer present.
   *
   * @param reloadingNode The internal node to update
   * @param glxfInfo The GLXFInfo containing the node
   * @param index The index of the node to update
   * @param newNodes The array of new nodes
   * @param newAssets The list of new assets
   * @param changedAssets The set of indices of changed assets in newAssets
   * @param meshManager The MeshManager needed for reloading meshes when an on-device ASM asset is
   *   changed in the new GLXF file
   * @param reloadedNodesIndices Set of already processed node indices
   * @param overrideCreateEntity The function which creates an entity for a node in the GLXFInfo
   */
  private suspend fun reloadInternalNodeContents(
      reloadingNode: GLXFInternalNode,
      glxfInfo: GLXFInfo,
      index: Int,
      newNodes: JSONArray,
      newAssets: List<GLXFAsset>,
      changedAssets: Set<Int>,
      meshManager: MeshManager,
      reloadedNodesIndices: MutableSet<Int>,
      overrideCreateEntity: ((JSONObject?) -> Entity),
  ) {
    // NEW VALUE HAS "PROPER" INTERNAL NODE CAPABILITIES, COMPARE EQUALITY OF CHILDREN VALUES
    val newJsonObject = newNodes.getJSONObject(index)
    val newChildren = newJsonObject.getJSONArray("children")
    val reloadingChildrenIndices = reloadingNode.childrenIndices

    // Prepare children keysets and final list for update
    val oldChildren = reloadingChildrenIndices.toMutableSet()
    val updatedChildren: MutableList<GLXFNode> = arrayListOf()

    // iterate through new node's children, make changes as necessary and replace list
    for (newChildIndex in 0..<newChildren.length()) {
      // get current indices
      val currentChild = newChildren.getInt(newChildIndex)

      // addNewChildNode adds to this same set, so a repeated index later in the list is treated as
      // an existing child.
      if (currentChild !in reloadingChildrenIndices) {
        // is new child node
        addNewChildNode(
            reloadingNode,
            currentChild,
            glxfInfo,
            newNodes,
            newAssets,
            changedAssets,
            meshManager,
            reloadedNodesIndices,
            overrideCreateEntity,
        )
      } else {
        // is old child node, remove from removed children
        oldChildren.remove(currentChild)
      }
      // The node is read after any recursive update, so a converted node object is picked up.
      val nodeToAdd = glxfInfo.nodes[currentChild]
      updatedChildren.add(nodeToAdd)
    }

    if (oldChildren.isNotEmpty()) {
      // detach children that are no longer present
      reloadingChildrenIndices.removeAll(oldChildren)
      removeChildrenNodes(
          reloadingNode,
          oldChildren,
          glxfInfo,
          newNodes,
          newAssets,
          changedAssets,
          meshManager,
          reloadedNodesIndices,
          overrideCreateEntity,
      )
    }

    // The children list is rebuilt in the order of the new JSON, replacing the entries
    // addNewChildNode appended.
    reloadingNode.children = updatedChildren
  }

  /**
   * Reloads the name of a node
   *
   * <p>Updates the name component of the entity and the internal name map.
   *
   * @param node The node to update
   * @param newNode The JSON object containing the new name
   * @param glxfInfo The GLXFInfo containing the node
   */
  private suspend fun reloadGLXFNodeName(node: GLXFNode, newNode: JSONObject, glxfInfo: GLXFInfo) {
    if (isGLXFNodeNameDifferent(node, newNode)) {
      // When "name" is absent, the result is null.
      val newName: String? = newNode.optString("name", null)
      newName?.let {
        node.entity.setComponent(Named(it))
        // The new name is added before the old one is removed; the two differ, so the removal
        // cannot drop the new entry.
        glxfInfo.nodesByName[it] = node
      } ?: node.entity.setComponent(Named())
      val reloadedName: String? = node.name
      glxfInfo.nodesByName.remove(reloadedName)
      node.name = newName
    }
  }

  /**
   * Removes extra nodes from the GLXFInfo
   *
   * <p>This method is called when the new GLXF file has fewer nodes than the current GLXFInfo. It
   * removes the excess nodes from the list and detaches their children.
   *
   * @param glxfInfo The GLXFInfo to remove nodes from
   * @param newNodesLength The length of the new nodes array
   */
  private fun removeExtraNodes(glxfInfo: GLXFInfo, newNodesLength: Int) {
    // Remove extra GLXFNodes if the new GLXFNodes list is smaller
    for (i in (glxfInfo.nodes.size - 1) downTo newNodesLength) {
      val removedNode = glxfInfo.nodes.removeAt(i)

      // If the component is an internal node, detach all its children
      if (removedNode is GLXFInternalNode) {
        // Children are moved under the root before their parent entity is destroyed.
        for (child in removedNode.children) {
          GLXFManagerTransformUtils.resetTransformParent(
              child.entity,
              removedNode.entity,
              glxfInfo.rootEntity,
          )
        }
        removedNode.children.clear()
        removedNode.childrenIndices.clear()
      }

      removedNode.entity.destroy()
      // The maps are cleared so lookups no longer return the destroyed node.
      glxfInfo.nodeMap.remove(removedNode.entity)
      removedNode.name?.let { glxfInfo.nodesByName.remove(it) }
    }
  }

  /**
   * Adds a new child node to a parent node
   *
   * <p>Updates the new child node, adds it to the parent node's children, and sets up the proper
   * transform hierarchy.
   *
   * @param reloadingNode The parent node
   * @param currentChild The index of the child node to add
   * @param glxfInfo The GLXFInfo containing the nodes
   * @param newNodes The array of new nodes
   * @param newAssets The list of new assets
   * @param changedAssets The set of indices of changed assets in newAssets
   * @param meshManager The MeshManager needed for reloading meshes when an on-device ASM asset is
   *   changed in the new GLXF file
   * @param reloadedNodesIndices Set of already processed node indices
   * @param overrideCreateEntity The function which creates an entity for a node in the GLXFInfo
   */
  private suspend fun addNewChildNode(
      reloadingNode: GLXFInternalNode,
      currentChild: Int,
      glxfInfo: GLXFInfo,
      newNodes: JSONArray,
      newAssets: List<GLXFAsset>,
      changedAssets: Set<Int>,
      meshManager: MeshManager,
      reloadedNodesIndices: MutableSet<Int>,
      overrideCreateEntity: ((JSONObject?) -> Entity),
  ) {
    // The child is updated first, so nodes[currentChild] already holds its converted form when it
    // is parented.
    updateReloadedNode(
        glxfInfo,
        newNodes,
        newAssets,
        changedAssets,
        meshManager,
        currentChild,
        reloadedNodesIndices,
        overrideCreateEntity,
    )

    // Find and add child to TransformParent list
    val child = glxfInfo.nodes[currentChild]
    child.entity.setComponent(TransformParent(reloadingNode.entity))

    // Add child to children list
    reloadingNode.childrenIndices.add(currentChild)
    val updatedNode = glxfInfo.nodes[currentChild]
    reloadingNode.children.add(updatedNode)
  }

  /**
   * Removes children nodes from a parent node
   *
   * <p>This method updates the given children nodes and detaches them from the parent node,
   * resetting their transform parent to the root entity.
   *
   * @param reloadingNode The parent node
   * @param childrenToRemove Set of children indices to remove
   * @param glxfInfo The GLXFInfo containing the nodes
   * @param newNodes The array of new nodes
   * @param newAssets The list of new assets
   * @param changedAssets The set of indices of changed assets in newAssets
   * @param meshManager The MeshManager needed for reloading meshes when an on-device ASM asset is
   *   changed in the new GLXF file
   * @param reloadedNodesIndices Set of already processed node indices
   * @param overrideCreateEntity The function which creates an entity for a node in the GLXFInfo
   */
  private suspend fun removeChildrenNodes(
      reloadingNode: GLXFNode,
      childrenToRemove: Set<Int>,
      glxfInfo: GLXFInfo,
      newNodes: JSONArray,
      newAssets: List<GLXFAsset>,
      changedAssets: Set<Int>,
      meshManager: MeshManager,
      reloadedNodesIndices: MutableSet<Int>,
      overrideCreateEntity: ((JSONObject?) -> Entity),
  ) {
    for (toRemove in childrenToRemove) {
      // Indices beyond the new node count are skipped; those nodes are destroyed by
      // removeExtraNodes.
      if (toRemove >= 0 && toRemove <= newNodes.length() - 1) {
        updateReloadedNode(
            glxfInfo,
            newNodes,
            newAssets,
            changedAssets,
            meshManager,
            toRemove,
            reloadedNodesIndices,
            overrideCreateEntity,
        )

        val child = glxfInfo.nodes[toRemove]
        val childEntity = child.entity
        // A detached child is moved under the root entity.
        GLXFManagerTransformUtils.resetTransformParent(
            childEntity,
            reloadingNode.entity,
            glxfInfo.rootEntity,
        )
      }
    }
  }

  /**
   * Checks if a node's name has changed
   *
   * @param node The node to check
   * @param newNode The JSON object containing the new name
   * @return True if the name has changed, false otherwise
   */
  private fun isGLXFNodeNameDifferent(node: GLXFNode, newNode: JSONObject): Boolean =
      node.name != newNode.optString("name", null)
}
