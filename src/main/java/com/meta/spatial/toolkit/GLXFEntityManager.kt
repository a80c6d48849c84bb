package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import org.json.JSONObject

/**
 * GLXFEntityManager handles the creation, manipulation, and deletion of entities derived from GLXF
 * files. It manages entity references, component creation, and the lifecycle of GLXF information
 * associated with entities.
 *
 * This class does provide utility for deleting/removing GLXFEntities from the scene.
 */
class GLXFEntityManager(
    private val context: Context,
    private val glxfInfoMap: MutableMap<String, GLXFInfo>,
    private val rootEntityToGLXFInfoMap: MutableMap<Entity, GLXFInfo>,
    private val uriToGLXFInfosMap: MutableMap<Uri, MutableList<GLXFInfo>>,
    private val createGLXFInfoCall: suspend (Uri, Entity, String?, (JSONObject?) -> Entity) -> GLXFInfo,
) {
  private val entityToEntityAttributeRefListMap =
      mutableMapOf<Entity, List<EntityAttributeReference>>()

  data class EntityAttributeReference(
      val component: ComponentBase,
      val attributeID: String,
      val referencedEntityId: String,
  )

  companion object {
    // This list is shared by every manager instance and is not synchronized. It is emptied after
    // each node and again in setupEntityAttributeReferences.
    private val entityAttributeReferenceList = mutableListOf<EntityAttributeReference>()

    /**
     * Returns the list of entity-attribute references for resolving entity references during
     * scene/GLXF loading. This method exposes a list populated during GLXF loading to be later used
     * in [setupEntityAttributeReferences] to set up entity references between entities after they've
     * all been loaded.
     *
     * @return The list of entity-attribute reference mappings collected during node creation.
     */
    fun getEntityAttributeReferenceList() = entityAttributeReferenceList
  }

  /**
   * Creates an entity that represents a node in the GLXF content. This function handles component
   * list creation, entity creation, and collection of entity attribute references.
   *
   * @param nodeJson JSON object containing GLXF node data
   * @param parent The parent entity (or Entity.nullEntity() if root)
   * @param assets List of assets defined locally in the GLXF (need not correspond to assets field
   *   from nodeJson)
   * @param rootEntity The entity representing the root of this GLXF structure
   * @param overrideCreateEntity Lambda to create the entity, receives extras JSONObject
   * @param parentPakName Name of the pak file containing this GLXF (for asset resolution)
   * @return The created entity with all components attached
   */
  suspend fun createEntityWithComponents(
      nodeJson: JSONObject,
      parent: Entity,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
      overrideCreateEntity: (extras: JSONObject?) -> Entity,
      parentPakName: String? = null,
  ): Entity {

    val componentList =
        createComponentListFromGLXFNodeJSON(
            nodeJson,
            assets,
            rootEntity,
            parentPakName,
        )

    // Root nodes, passed Entity.nullEntity(), get no TransformParent.
    if (parent != Entity.nullEntity()) {
      componentList.add(TransformParent(parent))
    }

    val entity = overrideCreateEntity(nodeJson.optJSONObject("extras"))

    // Components must be set before the GLXF check below, which reads them from the data model.
    entity.setComponents(componentList)

    // Component creation above may append to the shared companion list. A copy is stored for this
    // entity and the list is cleared, so each entity keeps only the references gathered since the
    // last clear.
    if (entityAttributeReferenceList.isNotEmpty()) {
      entityToEntityAttributeRefListMap[entity] = entityAttributeReferenceList.toList()
      entityAttributeReferenceList.clear()
    }

    // if entity is GLXF, create a new GLXFInfo for it
    if (entity.dataModel.hasKey(
        entity.id,
        requireNotNull(EntityContext.getComponentManager()).typeID(GLXF::class),
    )) {
      // getInt throws if a node with a GLXF component has no "asset". When "asset" is present, its
      // index was already range-checked while building components.
      val assetIndex = nodeJson.getInt("asset")
      val glxfAsset = assets[assetIndex]
      createGLXFInfoCall(
          glxfAsset.uri,
          entity,
          null,
          overrideCreateEntity,
      )
    }

    return entity
  }

  /**
   * Removes a GLXF info from a root entity and destroys all associated entities. This function
   * cleans up all entities that were part of the GLXF structure and updates the internal maps.
   *
   * @param entity The root entity associated with the GLXF info to remove
   * @param setOfDeletedChildren Set that collects the entities deleted by this call
   */
  fun removeGLXFInfoFromEntity(
      entity: Entity,
      setOfDeletedChildren: MutableSet<Entity>,
  ) {
    // The info leaves the map before its nodes are deleted, so a node whose entity is this root
    // takes the non-root branch instead of recursing back here.
    val glxfInfo = rootEntityToGLXFInfoMap.remove(entity)
    if (glxfInfo != null) {
      glxfInfo.nodes.forEach { node ->
        deleteGLXFEntity(
            node.entity,
            glxfInfo,
            setOfDeletedChildren,
        )
      }
      glxfInfoMap.remove(glxfInfo.keyName)
      // getValue throws if the URI has no list, so every registered info must also be listed under
      // its URI.
      uriToGLXFInfosMap.getValue(glxfInfo.uri).remove(glxfInfo)
      // Empty lists are dropped, so a URI key exists only while some info still uses it.
      if (uriToGLXFInfosMap.getValue(glxfInfo.uri).isEmpty()) {
        uriToGLXFInfosMap.remove(glxfInfo.uri)
      }
    }
  }

  /**
   * Deletes a GLXF entity, or removes the GLXF info if the entity is a GLXF root. This function
   * handles recursive deletion of child entities.
   *
   * @param entity The entity to delete or the root entity of the GLXF info to remove
   * @param glxfInfo Optional GLXF info associated with the entity
   * @param setOfDeletedChildren Set that collects the entities deleted by this call
   */
  fun deleteGLXFEntity(
      entity: Entity,
      glxfInfo: GLXFInfo? = null,
      setOfDeletedChildren: MutableSet<Entity> = mutableSetOf(),
  ) {
    if (rootEntityToGLXFInfoMap.containsKey(entity)) {
      removeGLXFInfoFromEntity(entity, setOfDeletedChildren)
    } else {
      val resolvedGLXFInfo = glxfInfo ?: getGLXFInfoForEntity(entity)
      if (resolvedGLXFInfo == null) return
      // Removing the node from nodeMap makes a repeat visit return before destroy. Entities not in
      // the map are left alive.
      val node = resolvedGLXFInfo.nodeMap?.remove(entity) ?: return
      val children = (node as? GLXFInternalNode)?.children ?: emptyList<GLXFNode>()
      children.forEach { node -> deleteGLXFEntity(node.entity, resolvedGLXFInfo, setOfDeletedChildren) }
    }
    entity.destroy()
    setOfDeletedChildren.add(entity)
  }

  /**
   * Retrieves the GLXF info associated with a given entity by checking its GLXFRoot component. This
   * function looks up the root entity of the GLXF structure and returns the corresponding GLXF
   * info.
   *
   * @param entity The entity to find GLXF info for
   * @return The GLXFInfo if the entity is part of a GLXF structure, null otherwise
   */
  private fun getGLXFInfoForEntity(entity: Entity): GLXFInfo? {
    val glxfRoot =
        entity.tryReadIntoComponent(
                entity.dataModel.getOrCreatePool(GLXFRoot::class).borrow(entity.id),
                requireNotNull(EntityContext.getComponentManager()).typeID(GLXFRoot::class),
            )
            as GLXFRoot?
    if (glxfRoot == null) {
      return null
    }
    // apply runs even when the lookup gives null, so the borrowed GLXFRoot is always recycled
    // after rootEntity is read.
    return rootEntityToGLXFInfoMap.get(glxfRoot.rootEntity).apply { glxfRoot.recycle() }
  }

  /**
   * Sets up entity references by resolving entity attribute references and assigning actual entities
   * to components. This function should be called after entity creation to establish references
   * between entities.
   *
   * @param entityIdToEntityMap Map of entity IDs to actual entities for resolution
   */
  fun setupEntityAttributeReferences(entityIdToEntityMap: Map<String, Entity>) {
    entityToEntityAttributeRefListMap.forEach { (entity, entityAttributeReferenceList) ->
      entityAttributeReferenceList.forEach {
        val referencedEntity = entityIdToEntityMap[it.referencedEntityId]
        if (referencedEntity != null) {
          // This changes the held component, and setComponent writes it back to the entity. IDs
          // missing from the map are skipped without error.
          it.component.setComponentDataValue(it.attributeID, referencedEntity)
          entity.setComponent(it.component)
        }
      }
    }
    // Both are cleared so references from this load are not applied again by a later call.
    entityAttributeReferenceList.clear()
    entityToEntityAttributeRefListMap.clear()
  }

  /**
   * Creates a list of components from a GLXF node JSON object. This function processes the node's
   * properties and creates appropriate components based on the content.
   *
   * @param node JSON object containing GLXF node data
   * @param assets List of assets defined locally in the GLXF (need not correspond to assets field
   *   from nodeJson)
   * @param rootEntity The root entity of the GLXF structure
   * @param parentPakName Name of the parent pak file (used for asset resolution)
   * @return Mutable list of ComponentBase objects for the entity
   */
  private fun createComponentListFromGLXFNodeJSON(
      node: JSONObject,
      assets: List<GLXFAsset>,
      rootEntity: Entity,
      parentPakName: String? = null,
  ): MutableList<ComponentBase> {

    // Every node gets a GLXFRoot so getGLXFInfoForEntity can find the owning info from any entity.
    val componentList = mutableListOf<ComponentBase>(GLXFRoot(rootEntity))

    // optString yields an empty string, not null, when "name" is absent, so every node receives a
    // Named component.
    node.optString("name")?.let { componentList.add(Named(it)) }

    componentList.addAll(GLXFManagerTransformUtils.createTransformComponents(node))

    if (node.has("asset")) {
      val assetIndex = node.getInt("asset")

      GLXFManagerAssetUtils.verifyAssetProperty(assetIndex, assets.size)

      val asset = assets[assetIndex]
      componentList.add(GLXFManagerAssetUtils.getComponentFromGLXFAsset(asset))
    }
    componentList.addAll(
        GLXFManagerComponentUtils.getComponentsFromGLXFNode(
            node,
            context,
            parentPakName,
        ))
    return componentList
  }
}
