package com.meta.spatial.toolkit

import android.util.Log
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import java.util.Collections

/**
 * Utilities for resolving and deriving slash-delimited paths of named entities.
 *
 * A path is a sequence of entity names joined by `/` from the root, e.g. `/Ship/Engine/PortEngine`.
 * Every segment must be the [Named.name] of an entity, and each segment after the first must be
 * the [Named.name] of a child of the entity matched by the preceding segment.
 *
 * Paths contain no distinguishing parent information - names at each level are expected to be
 * unique. When duplicates are encountered during root lookup, a warning is logged and the entity
 * with the lowest ID wins, which is deterministic across calls.
 */
@SpatialSDKExperimentalAPI
object EntityPath {
  /**
   * Also used by pathOf to reject names that could not round-trip through splitPath.
   */
  const val SEPARATOR = "/"

  /**
   * Resolves a path to an entity.
   * @param path The path to resolve.
   * @param dataModel The data model to resolve the path in.
   * @return The entity at the path, or null if the path does not resolve.
   * @throws IllegalArgumentException if the path is not absolute.
   */
  fun find(path: String, dataModel: DataModel? = EntityContext.getDataModel()): Entity? {
    // This check runs before path validation, so a relative path returns null rather than throwing
    // when no data model is available.
    if (dataModel == null) {
      return null
    }
    if (!path.startsWith(SEPARATOR)) {
      throw IllegalArgumentException(
          "Absolute path must start with '$SEPARATOR': '$path'. For relative lookup use Entity.findRelative(path).")
    }
    // Empty segments are dropped, so "//Ship//Engine/" gives ["Ship", "Engine"]. A bare "/" gives
    // an empty list.
    val segments = splitPath(path)
    if (segments.isEmpty()) {
      return null
    }
    // Only the first segment is matched against root entities. The remaining segments are matched
    // against children.
    val root = findRoot(segments[0], dataModel) ?: return null
    if (segments.size == 1) {
      return root
    }
    return resolve(root, dataModel, segments.subList(1, segments.size).toTypedArray())
  }

  /**
   * Resolves a relative path to an entity.
   * @param start The entity to resolve the path from.
   * @param path The path to resolve.
   * @return The entity at the path, or null if the path does not resolve.
   */
  fun findRelative(start: Entity, path: String): Entity? {
    // Because empty segments are dropped, "/A" resolves like "A", and "" or "/" returns start
    // itself.
    val segments = splitPath(path)
    if (segments.isEmpty()) {
      return start
    }
    return resolve(start, start.dataModel, segments.toTypedArray())
  }

  /**
   * Returns the direct child of [parent] with the given [name], or null if none exists.
   *
   * @param parent The entity whose children are searched.
   * @param name The exact [Named.name] of the desired child.
   * @return The child entity, or null if no direct child has that name.
   */
  fun childOf(parent: Entity, name: String): Entity? {
    // The name is passed as a single segment and is not split, so a name containing "/" is matched
    // whole.
    return resolve(parent, parent.dataModel, arrayOf(name))
  }

  /**
   * Derives the `/`-delimited path of named ancestors for [entity] by walking up the transform
   * hierarchy.
   *
   * Use this when you hold an entity reference (e.g. from a callback) and want a stable string key
   * that can later be passed to [find] to re-resolve the same entity. Paths are durable across
   * scene rebuilds because they contain names, not numeric ids.
   *
   * @param entity The entity to derive a path for. May be [Entity.nullEntity] or the root.
   * @return The path, or null if [entity] is [Entity.nullEntity], if [entity] or any of its
   *   ancestors lacks a valid [Named] component, or if the hierarchy contains a cycle.
   */
  fun pathOf(entity: Entity): String? {
    if (entity.id == Entity.nullEntity().id) {
      return null
    }
    val segments = ArrayDeque<String>()
    // Ids already seen detect a cycle in the parent chain and stop the loop.
    val visited = HashSet<Long>()
    var current: Entity? = entity
    while (current != null && current.id != Entity.nullEntity().id) {
      if (!visited.add(current.id)) {
        return null // Cycle detected; refuse to loop.
      }
      val named = current.tryGetComponent<Named>()
      if (named == null) {
        return null
      }
      // An empty name, or one containing the separator, would change the segment count when split.
      // For example, "a/b" becomes two segments, so no path is produced.
      if (named.name.isEmpty() || named.name.contains(SEPARATOR)) {
        return null
      }
      // The walk goes upward, so names are prepended. Engine under Ship gives "/Ship/Engine".
      segments.addFirst(named.name)
      current = current.tryGetComponent<TransformParent>()?.entity
    }
    return "$SEPARATOR${segments.joinToString(SEPARATOR)}"
  }

  private fun resolve(start: Entity, dataModel: DataModel, segments: Array<String>): Entity? {
    val id =
        dataModel.findByPath(
            start.id,
            TransformParent.entityId,
            Named.nameId,
            segments,
        )
    // A returned id of 0 is treated as no match.
    if (id == 0L) {
      return null
    }
    return Entity(dataModel, id)
  }

  private fun findRoot(name: String, dataModel: DataModel): Entity? {
    // Every Named entity with exactly this name is gathered, then narrowed to roots.
    val candidates =
        Query.where { has(Named.id) }.filter { by(Named.nameData).isEqualTo(name) }.eval(dataModel)
    // Roots are entities without a transform parent, or whose parent is the null entity.
    val roots =
        candidates.filter {
          val parent = it.tryGetComponent<TransformParent>()
          parent == null || parent.entity.id == Entity.nullEntity().id
        }
    return pickLowestId(roots, Entity.nullEntity().id, name)
  }

  private fun pickLowestId(
      matches: kotlin.sequences.Sequence<Entity>,
      parentId: Long,
      name: String,
  ): Entity? {
    var best: Entity? = null
    var collision = false
    for (entity in matches) {
      // Entities pending deletion are skipped and do not count toward a collision.
      if (entity.willBeDeleted()) {
        continue
      }
      // A second live match marks a collision, and the smaller id is kept. Ids 7, 3, 9 give 3 plus
      // one warning.
      if (best != null) {
        collision = true
        if (entity.id >= best.id) {
          continue
        }
      }
      best = entity
    }
    if (collision) {
      warnCollision(parentId, name)
    }
    return best
  }

  private fun splitPath(path: String): List<String> {
    return path.split(SEPARATOR).filter { it.isNotEmpty() }
  }

  /**
   * The set is bounded so it cannot grow without limit. Past 256 distinct keys, the least recently
   * used key is evicted and may warn again.
   */
  private val warnedCollisions: MutableSet<Pair<Long, String>> =
      newBoundedLruSet(WARNED_COLLISIONS_MAX)

  private fun warnCollision(parentId: Long, name: String) {
    val key = parentId to name
    // The lock guards the shared LinkedHashMap. add returns true only the first time a key is
    // inserted.
    val firstSighting = synchronized(warnedCollisions) { warnedCollisions.add(key) }
    if (firstSighting) {
      val parentLabel =
          if (parentId == Entity.nullEntity().id) {
            "root"
          } else {
            "parent $parentId"
          }
      Log.w(
          "EntityPath",
          "Multiple entities share name '$name' under $parentLabel; resolving to lowest entity id.",
      )
    }
  }

  private const val WARNED_COLLISIONS_MAX = 256
}

fun <T> newBoundedLruSet(maxSize: Int): MutableSet<T> {
  // A zero or negative limit would evict every entry.
  require(maxSize > 0) { "maxSize must be positive, was $maxSize" }
  // Access order true makes iteration least-recently-used first. Eviction happens after each
  // insert once size exceeds maxSize.
  return Collections.newSetFromMap(
      object : LinkedHashMap<T, Boolean>(maxSize, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<T, Boolean>?): Boolean =
            size > maxSize
      })
}

/**
 * Finds a descendant of this entity by a `/`-delimited path of [Named] names (relative to this
 * entity). Example: `entity.findByPath("Body/Wheels/Tire")`.
 *
 * @return The matching entity, or null if the path does not resolve.
 */
@SpatialSDKExperimentalAPI
fun Entity.findByPath(path: String): Entity? = EntityPath.findRelative(this, path)

/**
 * Returns the direct child of this entity whose [Named.name] is [name], or null if none.
 */
@SpatialSDKExperimentalAPI
fun Entity.findChildByName(name: String): Entity? = EntityPath.childOf(this, name)

/**
 * Derives this entity's `/`-delimited named-ancestor path, suitable for re-resolving later
 * via [EntityPath.find].
 *
 * @return The path, or null if this entity or an ancestor lacks a valid [Named] component.
 */
@SpatialSDKExperimentalAPI val Entity.path: String? get() = EntityPath.pathOf(this)
