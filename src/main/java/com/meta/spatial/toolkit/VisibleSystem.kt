package com.meta.spatial.toolkit

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.runtime.SceneObject

/**
 * [VisibleSystem] propagates [VisibilityState] through the [TransformParent] hierarchy into
 * [Visible], and applies [Visible] to the entity's [SceneObject].
 *
 * An entity's effective visibility is resolved by walking up `TransformParent` until an entity
 * with `VISIBLE` or `INVISIBLE` is found, defaulting to `true` if none is.
 */
class VisibleSystem : SystemBase() {
  override fun getDependencies(): SystemDependencies {
    return SystemDependencies(mutableSetOf(SystemDependencyConfig(MeshCreationSystem::class)))
  }

  private companion object {
    private const val MAX_DEPTH = 64
  }

  // Component-id filters for the cursor queries in `execute`, computed on first use.
  private val VS_TYPE_IDS: IntArray by lazy { intArrayOf(VisibilityState.id) }
  private val TP_TYPE_IDS: IntArray by lazy { intArrayOf(TransformParent.id) }
  private val VISIBLE_TYPE_IDS: IntArray by lazy { intArrayOf(Visible.id) }
  private val VISIBLE_AND_MESH_TYPE_IDS: IntArray by lazy { intArrayOf(Visible.id, Mesh.id) }
  private val VISIBLE_AND_PANEL_TYPE_IDS: IntArray by lazy { intArrayOf(Visible.id, Panel.id) }

  /** Data model version up to which changes have been processed. */
  private var lastResolvedVersion: ULong = 0uL

  override fun execute() {
    val dataModel = EntityContext.getDataModel.invoke() ?: return
    // Captured before any writes below, so every query in this call uses the same starting
    // version, including pass 2 after pass 1 has written `Visible`.
    val cursor = lastResolvedVersion

    // 1. Cascade changes to descendants.
    //
    //    `pass1Touched` records every entity whose `Visible` this cascade rewrote in this call.
    val pass1Touched = HashSet<Long>()

    // Entities already walked in this call, so no subtree is walked twice.
    val visited = HashSet<Long>()

    // Resolved effective visibility per entity id, shared by all walks in this call.
    val resolveCache = HashMap<Long, Boolean>()

    // VisibilityState changes → cascade to descendants.
    forEachChangedEntity(dataModel, cursor, VS_TYPE_IDS) { id ->
      propagate(Entity(dataModel, id), visited, pass1Touched, resolveCache)
    }
    // TransformParent changes → the entity's subtree may resolve differently.
    forEachChangedEntity(dataModel, cursor, TP_TYPE_IDS) { id ->
      propagate(Entity(dataModel, id), visited, pass1Touched, resolveCache)
    }

    // 2. Apply `Visible` to the scene object of entities whose `Visible` changed and that
    //    were not already handled by pass 1. Each entity is handled at most once.
    val seen = HashSet<Long>()
    val driveSceneObject = { id: Long ->
      if (seen.add(id) && id !in pass1Touched) {
        val entity = Entity(dataModel, id)
        val sceneObject = systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)
        if (sceneObject != null) {
          sceneObject.thenAccept {
            // `Visible` is read when the scene object is ready, not now. A removed component falls
            // back to visible.
            it.setIsVisible(entity.tryGetComponent<Visible>()?.isVisible ?: true)
          }
        }
      }
    }
    forEachChangedEntity(dataModel, cursor, VISIBLE_TYPE_IDS) { id -> driveSceneObject(id) }
    // The `Visible`+`Mesh` and `Visible`+`Panel` queries can report entities that the
    // `Visible`-only query did not.
    forEachChangedEntity(dataModel, cursor, VISIBLE_AND_MESH_TYPE_IDS) { id ->
      driveSceneObject(id)
    }
    forEachChangedEntity(dataModel, cursor, VISIBLE_AND_PANEL_TYPE_IDS) { id ->
      driveSceneObject(id)
    }

    // Advance the cursor past all changes seen so far.
    lastResolvedVersion = dataModel.lastUpdateVersion
  }

  /**
   * Cascade root for a changed `VS`/`TP` entity. If [entity] has a [VisibilityState], writes
   * its resolved effective visibility, then descends into all of its children.
   */
  private fun propagate(
      entity: Entity,
      visited: HashSet<Long>,
      pass1Touched: HashSet<Long>,
      resolveCache: HashMap<Long, Boolean>,
  ) {
    // `visited` is shared with `descend`. A root already reached by another walk still passes the
    // cascade to its children, and `descend` walks each of them only once.
    visited.add(entity.id)

    if (entity.tryGetComponent<VisibilityState>() != null) {
      // A changed root always passes the cascade to all of its children, even when its own state
      // is `VISIBLE` or `INVISIBLE`.
      writeIfChanged(entity, resolveUp(entity, resolveCache), pass1Touched)
    }
    entity.childrenOfAttrId(TransformParent.entityId).forEach { child ->
      descend(child, visited, pass1Touched, resolveCache)
    }
  }

  /**
   * The body of the descendant cascade. Dedupes by entity ID via `visited`; an entity with a
   * [VisibilityState] gets its resolved `Visible` written and, if `INHERIT`, passes the cascade
   * on to its children. An entity without one is left as is and its children are walked.
   */
  private fun descend(
      entity: Entity,
      visited: HashSet<Long>,
      pass1Touched: HashSet<Long>,
      resolveCache: HashMap<Long, Boolean>,
  ) {
    // An entity already reached from another root is skipped, together with its subtree.
    if (!visited.add(entity.id)) return

    val vs = entity.tryGetComponent<VisibilityState>()
    if (vs == null) {
      // No own state: keep descending.
      entity.childrenOfAttrId(TransformParent.entityId).forEach { child ->
        descend(child, visited, pass1Touched, resolveCache)
      }
    } else {
      // Only `INHERIT` passes the cascade on to children; `VISIBLE`/`INVISIBLE` stop it.
      writeIfChanged(entity, resolveUp(entity, resolveCache), pass1Touched)
      if (vs.state == VisibilityStateValue.INHERIT) {
        entity.childrenOfAttrId(TransformParent.entityId).forEach { child ->
          descend(child, visited, pass1Touched, resolveCache)
        }
      }
    }
  }

  /**
   * Returns the first explicit `VISIBLE`/`INVISIBLE` value going up the `TransformParent`
   * chain from [entity]; `true` if there is none.
   *
   * The result is memoized in [resolveCache] for every entity on the walked chain. A walk
   * that reaches [MAX_DEPTH] returns `true` without memoizing.
   */
  private fun resolveUp(entity: Entity, resolveCache: HashMap<Long, Boolean>): Boolean {
    val chain = ArrayList<Long>(4)
    var node: Entity? = entity
    var value = true
    // Bounds the walk at 64 ancestors, so a `TransformParent` cycle cannot loop forever.
    for (i in 0 until MAX_DEPTH) {
      val n = node ?: break
      val cached = resolveCache[n.id]
      if (cached != null) {
        // Cache hit: reuse the resolved value for the whole chain.
        value = cached
        // Every entity below the cached ancestor on this chain resolves to the same value.
        for (id in chain) resolveCache[id] = value
        return value
      }
      chain += n.id
      val vs = n.tryGetComponent<VisibilityState>()
      // `INHERIT` keeps walking to the parent.
      if (vs != null && vs.state != VisibilityStateValue.INHERIT) {
        value = vs.state == VisibilityStateValue.VISIBLE
        for (id in chain) resolveCache[id] = value
        return value
      }
      // A parent of `Entity.nullEntity()` counts as no parent and ends the chain at a root.
      node = n.tryGetComponent<TransformParent>()?.entity?.takeIf { it != Entity.nullEntity() }
    }
    // Only a chain that ended at a root is memoized.
    if (node == null) {
      for (id in chain) resolveCache[id] = value
    }
    return value
  }

  /**
   * Writes `effective` to [entity]'s `Visible` if it differs from the current value (or there
   * is none), records the entity in [pass1Touched], and applies the value via
   * [SceneObject.setIsVisible].
   */
  private fun writeIfChanged(entity: Entity, effective: Boolean, pass1Touched: HashSet<Long>) {
    // A missing `Visible` compares as null, so it is always written.
    if (entity.tryGetComponent<Visible>()?.isVisible != effective) {
      entity.setComponent(Visible(effective))
      // Pass 2 skips this entity because its scene object is already updated below.
      pass1Touched.add(entity.id)
      val sceneObject = systemManager.findSystem<SceneObjectSystem>().getSceneObject(entity)
      if (sceneObject != null) {
        sceneObject.thenAccept { it.setIsVisible(effective) }
      }
    }
  }

  /**
   * Calls [action] for each entity id changed since [cursor] for [componentIds]. Does nothing
   * when the query returns null. The returned array holds the id count at index 0, followed by
   * the ids.
   */
  private inline fun forEachChangedEntity(
      dm: DataModel,
      cursor: ULong,
      componentIds: IntArray,
      action: (Long) -> Unit,
  ) {
    val arr = dm.getChangedEntitiesSinceWithRemoval(cursor, componentIds) ?: return
    // With a count of 0, the range `1..0` is empty and `action` is never called.
    val count = arr[0].toInt()
    for (i in 1..count) action(arr[i])
  }
}
