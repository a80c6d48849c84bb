package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Factory object responsible for parsing and inflating GLXF node data from JSON. Handles the
 * creation of both internal nodes (with children) and leaf nodes (without children).
 */
class GLXFNodeFactory(
    private val entityManager: GLXFEntityManager,
) {
  /** Encapsulates the parsing context for GLXF nodes */
  data class NodeParsingContext(
      val jsonArray: JSONArray,
      val uri: Uri,
      val assets: List<GLXFAsset>,
      val rootEntity: Entity,
      val nodeMap: MutableMap<Entity, GLXFNode>,
      val nodesByName: MutableMap<String, GLXFNode>,
      val entityIdToEntityMap: MutableMap<String, Entity>,
      val overrideCreateEntity: (JSONObject?) -> Entity,
      val parentPakName: String? = null,
  )

  /**
   * Parses the nodes array in the GLXF file and creates a corresponding array of nodes.
   *
   * @param jsonArray The array of nodes in the GLXF file to parse
   * @param uri Note that the [uri] originates from the perspective of the pak from which it was
   *   loaded; encoded application ids, for instance, are interpreted relative to that pak. We use
   *   the host of the pak://<@application>/[...] in order to be able to load other assets from that
   *   same application context (otherwise, we'd always be left with prefixing the encoded host id
   *   which is not a user friendly API).
   * @param assets List of assets in the GLXF file
   * @param rootEntity The entity of the root of the file
   * @param nodeMap A mapping of an entity to the nodes that it corresponds to
   * @param nodesByName A name mapping to the nodes (not all nodes have names)
   * @param entityIdToEntityMap A ID mapping to the entities (not all nodes have entity IDs)
   * @param overrideCreateEntity A callback that enables developers to provide their own entity
   *   creation logic for certain node types (e.g. a mesh asset is tied to their own adapter, etc.)
   * @return A list of the inflated nodes in the GLXF file
   */
  suspend fun parseNodes(
      jsonArray: JSONArray,
      uri: Uri,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
      nodeMap: MutableMap<Entity, GLXFNode>,
      nodesByName: MutableMap<String, GLXFNode>,
      entityIdToEntityMap: MutableMap<String, Entity>,
      overrideCreateEntity: (jsonNode: JSONObject?) -> Entity,
  ): MutableList<GLXFNode> {
    val parentPakName = if (uri.scheme == "pak") uri.host else null
    val parsingContext =
        NodeParsingContext(
            jsonArray,
            uri,
            assets,
            rootEntity,
            nodeMap,
            nodesByName,
            entityIdToEntityMap,
            overrideCreateEntity,
            parentPakName)

    /**
     * [listOfNullableNodes] is used to create a mapping of the node index to the node object; this
     * enables us to quickly retrieve nodes, not have to recreate nodes that already exist, and to
     * quickly apply parent-child relationships.
     */
    val listOfNullableNodes = MutableList<GLXFNode?>(jsonArray.length()) { null }
    (0 until jsonArray.length()).forEach {
      val nodeIndex = it
      parseNode(nodeIndex, listOfNullableNodes, parsingContext)
    }
    entityManager.setupEntityAttributeReferences(entityIdToEntityMap)
    return makeGLXFListNonNullable(listOfNullableNodes)
  }

  /** Parses a single node from the GLXF file and inflates it into a GLXFNode object. */
  suspend fun parseNode(
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      parsingContext: NodeParsingContext
  ) {
    val rootEntity = parsingContext.rootEntity
    val newNode = this.inflateNode(rootEntity, nodeIndex, nodeList, parsingContext)
    parsingContext.nodeMap[newNode.entity] = newNode

    val spatialContext = requireNotNull(EntityContext.getComponentManager())
    val namedTypeId = spatialContext.typeID(Named::class)
    val named =
        newNode.entity.tryReadIntoComponent(
            newNode.entity.dataModel.getOrCreatePool(Named::class).borrow(newNode.entity.id),
            namedTypeId,
        ) as Named?
    val newNodeName = named?.name

    if (newNodeName != null) {
      parsingContext.nodesByName[newNodeName] = newNode
      named.recycle()
    }
  }

  private suspend fun inflateNode(
      parent: Entity,
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      parsingContext: NodeParsingContext
  ): GLXFNode {
    val node = nodeList[nodeIndex]
    if (node != null) {
      if (parent != parsingContext.rootEntity) {
        node.entity.setComponent(TransformParent(parent))
      }
      return node
    }

    val nodeJson = parsingContext.jsonArray.getJSONObject(nodeIndex)
    checkGLXFNodeIsValid(nodeJson)
    val entity =
        entityManager.createEntityWithComponents(
            nodeJson,
            parent,
            parsingContext.assets,
            parsingContext.rootEntity,
            parsingContext.overrideCreateEntity,
            parsingContext.parentPakName)

    val extras: JSONObject? = nodeJson.optJSONObject("extras")
    // Fetch the items from the meta spatial block
    var entityId: String? = null
    val metaSpatialExtra = extras?.optJSONObject("meta_spatial")
    if (metaSpatialExtra != null) {
      entityId = metaSpatialExtra.optString("entity_id")
    }

    if (!entityId.isNullOrEmpty()) {
      parsingContext.entityIdToEntityMap[entityId] = entity
    }

    if (!nodeJson.has("children")) {
      return inflateLeafNode(nodeJson, entity, nodeIndex, nodeList, parsingContext.assets)
    }
    return inflateInternalNode(nodeJson, entity, nodeIndex, nodeList, parsingContext)
  }

  private suspend fun inflateInternalNode(
      nodeJson: JSONObject,
      entity: Entity,
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      parsingContext: NodeParsingContext
  ): GLXFInternalNode {
    val assetIndex: Int? = if (nodeJson.has("asset")) nodeJson.getInt("asset") else null
    GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, parsingContext.assets.size)
    val asset =
        assetIndex?.let { return@let parsingContext.assets[assetIndex] }
            ?: GLXFAsset.nullGLXFAsset()

    val node =
        GLXFInternalNode(
            entity,
            GLXFManagerTransformUtils.createGLXFNodeTransform(nodeJson),
            nodeJson.optString("name", null),
            asset)
    nodeList[nodeIndex] = node
    val children =
        inflateChildren(nodeJson, entity, nodeList, node.childrenIndices, parsingContext)
    node.children = children
    return node
  }

  private suspend fun inflateChildren(
      nodeJson: JSONObject,
      entity: Entity,
      nodeList: MutableList<GLXFNode?>,
      childrenIndices: MutableSet<Int>,
      parsingContext: NodeParsingContext
  ): MutableList<GLXFNode> {
    val children = mutableListOf<GLXFNode>()
    val childrenIndexArray = nodeJson.getJSONArray("children")
    (0 until childrenIndexArray.length()).forEach {
      val childIndex = childrenIndexArray.getInt(it)
      val child = inflateNode(entity, childIndex, nodeList, parsingContext)
      if (child is GLXFInternalNode) {
        child.isRoot = false
      }
      children.add(child)
      childrenIndices.add(childIndex)
    }
    return children
  }

  private fun inflateLeafNode(
      nodeJson: JSONObject,
      entity: Entity,
      nodeIndex: Int,
      nodeList: MutableList<GLXFNode?>,
      assets: List<GLXFAsset>
  ): GLXFNode {
    // Check if the node contains an asset property
    val assetIndex: Int? = if (nodeJson.has("asset")) nodeJson.getInt("asset") else null
    GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, assets.size)
    // Use the asset's properties if provided. Else construct it with default values
    val asset =
        assetIndex?.let { return@let assets[assetIndex] } ?: GLXFAsset.nullGLXFAsset()
    val leafNode =
        GLXFLeafNode(
            entity,
            GLXFManagerTransformUtils.createGLXFNodeTransform(nodeJson),
            nodeJson.optString("name", null),
            asset)
    nodeList[nodeIndex] = leafNode
    return leafNode
  }

  fun makeGLXFListNonNullable(nodeList: List<GLXFNode?>): MutableList<GLXFNode> {
    val nodesList = nodeList.filterNotNull()
    if (nodesList.size != nodeList.size) {
      throw IllegalStateException(
          "Inflation failed, node list size: ${nodeList.size} does not match ${nodesList.size}")
    }

    return nodesList.toMutableList()
  }

  fun checkGLXFNodeIsValid(nodeJson: JSONObject) {
    val hasMatrix = nodeJson.has("matrix")
    val hasTransformation =
        nodeJson.has("translation") || nodeJson.has("rotation") || nodeJson.has("scale")
    if (hasMatrix && hasTransformation) {
      throw IllegalArgumentException(
          "A \"matrix\" property value cannot be defined with any other transformation properties (translation, rotation, or scale)")
    }
  }
}
