package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.Entity
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

/**
 * Holds one loaded glXF: its assets, nodes and root entity. All name lookups below go through
 * nodesByName. A name missing from it makes getNodeByName throw and tryGetNodeByName return null.
 */
public class GLXFInfo(
    public val glxfManager: GLXFManager,
    public val version: String,
    public val experience: Boolean,
    public var assets: List<GLXFAsset>,
    public var nodes: MutableList<GLXFNode>,
    public val rootEntity: Entity,
    public val uri: Uri,
    private val context: Context,
    internal val nodeMap: MutableMap<Entity, GLXFNode> = mutableMapOf(),
    internal val nodesByName: MutableMap<String, GLXFNode> = mutableMapOf(),
    public val keyName: String? = null,
    internal val entityIdToEntityMap: MutableMap<String, Entity>,
    internal val overrideCreateEntity: (JSONObject?) -> Entity,
) {

  /**
   * Defaults to a no-op, so invoking it before a real callback is assigned does nothing.
   */
  internal var onLoaded: (GLXFInfo) -> Unit = {}

  /** Future completed when all meshes in this GLXF have been fully loaded (i.e. created). */
  public val allMeshesLoaded: CompletableFuture<Void> = CompletableFuture<Void>()

  /** Removes the [Entity] from the scene and destroys the [GLXFInfo]. */
  public fun destroy(): Unit = glxfManager.deleteGLXF(this)

  /**
   * Retrieves the [GLXFNode] with the given name from the map of nodes.
   *
   * @param name The name of the node to retrieve.
   * @return The [GLXFNode] associated with the specified name.
   * @throws [NoSuchElementException] if a node with the given name doesn't exist.
   */
  public fun getNodeByName(name: String): GLXFNode = nodesByName.getValue(name)

  /**
   * Retrieves the node with the given name or `null` if no node is found.
   *
   * @param name The name of the node to retrieve.
   * @return The [GLXFNode] with the provided name, or `null` if not found.
   */
  public fun tryGetNodeByName(name: String): GLXFNode? = nodesByName[name]

  /**
   * Retrieves the node with the given string resource ID.
   *
   * This method internally converts the provided resource ID into a string and retrieves the
   * corresponding [GLXFNode].
   *
   * @param resId The string resource ID used to identify the node.
   * @return The [GLXFNode] with the specified resource ID.
   * @throws NoSuchElementException If a node with the name found using the provided string
   *   resource ID doesn't exist.
   */
  public fun getNodeByName(resId: Int): GLXFNode = getNodeByName(context.getString(resId))

  /**
   * Retrieves the node with the given string resource ID or `null` if no node is found.
   *
   * This method internally converts the provided resource ID into a string and retrieves the
   * corresponding [GLXFNode].
   *
   * @param resId The string resource ID used to identify the node.
   * @return The [GLXFNode] with the specified resource ID, or `null` if not found.
   */
  public fun tryGetNodeByName(resId: Int): GLXFNode? =
      try {
        // Resources.getString throws for an unknown resource ID. The catch below turns both that
        // case and a missing node name into null.
        getNodeByName(context.getString(resId))
      } catch (_: Exception) {
        // Every exception maps to null, not only NoSuchElementException from the node lookup.
        null
      }

  /**
   * Retrieves a nested [GLXFInfo] based on the given child node name.
   *
   * @param childName The name of the child node whose nested glXF asset info is required.
   * @return The [GLXFInfo] asset info for the specified child node.
   * @throws IllegalArgumentException If the node does not belong to a nested glXF asset.
   */
  public fun getNestedGLXFInfo(childName: String): GLXFInfo =
      requireNotNull(glxfManager.getNestedGLXFInfo(this, childName)) {
        "Node $childName does not belong to a nested glXF asset."
      }

  /**
   * Retrieves a nested [GLXFInfo] based on a list of global node names.
   *
   * @param childNamePathList A list of global node names representing a path to the target child
   *   node.
   * @return The [GLXFInfo] asset info for the specified global node path.
   * @throws IllegalArgumentException If the node does not belong to a nested glXF asset.
   */
  public fun getNestedGLXFInfo(childNamePathList: List<String>): GLXFInfo =
      requireNotNull(glxfManager.getNestedGLXFInfo(this, childNamePathList)) {
        "Node path $childNamePathList does not lead to a nested glXF asset."
      }

  /**
   * Retrieves a map of node names to their associated [Entity] objects.
   *
   * The returned map contains entries where the key is the name of the node and the value is the
   * corresponding [Entity].
   *
   * @return A map of node names to their corresponding [Entity] objects.
   */
  public fun getNodeEntitiesWithNames(): Map<String, Entity> =
      nodesByName.mapValues { it.value.entity }
}
