package com.meta.spatial.core

import java.lang.ref.WeakReference

/**
 * A cached query that provides efficient incremental updates.
 *
 * [CachedQuery] maintains its entity list and only updates changed parts: after the first full
 * query, only the entities whose tracked components changed since its last computation are
 * re-evaluated.
 *
 * Usage:
 *
 * ```kotlin
 * val drawables = CachedQuery.create { where { has(MaterialEx.ID, Transform.ID, Mesh.ID) } }
 *
 * drawables
 *     .onAdd { entity -> spawnNode(entity); true }
 *     .onUpdate { entity -> moveNode(entity); true }
 *     .onDelete { entity -> destroyNode(entity) }
 *
 * // In your update loop:
 * val entities = drawables.get()
 * ```
 */
@SpatialSDKExperimentalAPI
class CachedQuery
private constructor(
    private val builtQuery: BuiltQuery,
    private val trackedComponentIds: IntArray,
    dm: DataModel,
    private val filterData: CachedQueryFilterData?,
) {
  // Held weakly so the query does not keep the DataModel alive; once it is collected, get() keeps
  // returning the last cached list.
  private val dmRef: WeakReference<DataModel> = WeakReference(dm)

  private var initialized = false
  private var lastVersion: ULong = 0UL

  private var cachedEntities: List<Entity> = emptyList()
  private val entityIdSet = mutableSetOf<Long>()
  private var pendingDeletions: MutableSet<Long> = mutableSetOf()
  private var deleteListenerHolder: DeleteListenerHolder? = null
  private var filterHandle: Long = 0L

  private var onAddCallback: ((Entity) -> Boolean)? = null
  private var onUpdateCallback: ((Entity) -> Boolean)? = null
  private var onDeleteCallback: ((Entity) -> Unit)? = null

  init {
    // The listener only records ids that are currently cached; removal and onDelete happen later,
    // inside get(), through handleDeletions.
    deleteListenerHolder = dm.registerDeleteListener { entityId ->
      if (entityId in entityIdSet) {
        pendingDeletions.add(entityId)
      }
      Unit
    }

    // With no filter list the handle stays 0, which dispose() and the change lookup take to mean
    // "no filter".
    if (filterData?.filterList != null) {
      filterHandle =
          dm.createFilterHandle(
              filterData.filterList,
              filterData.filterIntList,
              filterData.filterLongList,
              filterData.filterFloatList,
              filterData.filterStringList)
    }
  }

  // Safe to call twice: the holder is nulled and the handle reset to 0. If the DataModel is
  // already gone, the listener is not removed.
  fun dispose() {
    dmRef.get()?.let { dm -> deleteListenerHolder?.let { holder -> dm.removeDeleteListener(holder) } }
    deleteListenerHolder = null
    if (filterHandle != 0L) {
      DataModel.destroyFilterHandle(filterHandle)
      filterHandle = 0L
    }
  }

  /** Called when an entity is added to the query result. Return `false` to skip it. */
  fun onAdd(callback: (Entity) -> Boolean): CachedQuery {
    onAddCallback = callback
    return this
  }

  /** Called when a cached entity changes. Return `false` to remove it from the query result. */
  fun onUpdate(callback: (Entity) -> Boolean): CachedQuery {
    onUpdateCallback = callback
    return this
  }

  /** Called when an entity is removed from the query result. */
  fun onDelete(callback: (Entity) -> Unit): CachedQuery {
    onDeleteCallback = callback
    return this
  }

  /**
   * Returns the current entity list. First call performs a full query; subsequent calls return
   * the cached entities, or an incrementally-updated list if anything has changed since last call.
   */
  fun get(): List<Entity> {
    val dm = dmRef.get() ?: return cachedEntities

    if (!initialized) {
      fullQuery(dm)
      // Records the version the full query saw, so the first incremental update only looks at
      // changes after it.
      lastVersion = dm.lastUpdateVersion
      initialized = true
      return cachedEntities
    }

    // Deletions are applied even when the data model version has not moved.
    var changed = handleDeletions(dm)

    val currentVersion = dm.lastUpdateVersion
    if (currentVersion != lastVersion) {
      // incrementalUpdate is on the left of || so it always runs, even when deletions already set
      // changed.
      if (incrementalUpdate(dm) || changed) {
        changed = true
      }
      lastVersion = currentVersion
    }

    // The list is rebuilt only when membership changed; otherwise the same list instance is
    // returned.
    if (changed) rebuildList(dm)
    return cachedEntities
  }

  private fun handleDeletions(dm: DataModel): Boolean {
    if (pendingDeletions.isEmpty()) return false
    var changed = false
    for (entityId in pendingDeletions) {
      if (entityIdSet.remove(entityId)) {
        onDeleteCallback?.invoke(Entity(dm, entityId))
        changed = true
      }
    }
    pendingDeletions.clear()
    return changed
  }

  fun isEmpty(): Boolean = get().isEmpty()

  fun count(): Int = get().size

  fun contains(entity: Entity): Boolean {
    get()
    return entityIdSet.contains(entity.id)
  }

  /** Force a full re-query on the next [get] call. */
  fun invalidate() {
    // The next full query fires onDelete for every cached entity and then onAdd for every result.
    initialized = false
  }

  private fun fullQuery(dm: DataModel) {
    // Clear existing state with delete callbacks
    entityIdSet.toList().forEach { entityId ->
      onDeleteCallback?.invoke(Entity(dm, entityId))
    }
    entityIdSet.clear()

    // Evaluate full query
    val results = Query.eval(dm, builtQuery)
    for (entity in results) {
      // With no onAdd callback, every result is kept; only an explicit false skips an entity.
      if (onAddCallback?.invoke(entity) != false) {
        entityIdSet.add(entity.id)
      }
    }
    rebuildList(dm)
  }

  private fun incrementalUpdate(dm: DataModel): Boolean {
    var changed = false
    val toRemove = mutableListOf<Long>()
    val toAdd = mutableListOf<Long>()

    // Layout: [changedCount, changed ids..., removed ids...]
    val changedEntities =
        if (trackedComponentIds.isNotEmpty()) {
          // Example: [2, 10, 11, 12] means ids 10 and 11 changed and 12 was removed. With no
          // tracked ids, only deletions change the result.
          dm.getChangedEntitiesSinceWithFilterAndRemoval(
              lastVersion, trackedComponentIds, filterHandle)
        } else null

    if (changedEntities != null && changedEntities.isNotEmpty()) {
      val changedCount = changedEntities[0].toInt()

      for (i in 1..changedCount) {
        val entityId = changedEntities[i]
        val entity = Entity(dm, entityId)
        val wasInCache = entityIdSet.contains(entityId)

        if (!wasInCache) {
          if (onAddCallback?.invoke(entity) != false) {
            toAdd.add(entityId)
            changed = true
          }
        } else {
          // Rejecting an update fires onDelete right away; removal from the set waits until both
          // loops are done.
          if (onUpdateCallback?.invoke(entity) == false) {
            toRemove.add(entityId)
            onDeleteCallback?.invoke(entity)
            changed = true
          }
        }
      }

      // Removed ids matter only if they are cached; others are ignored.
      for (i in (changedCount + 1) until changedEntities.size) {
        val entityId = changedEntities[i]
        if (entityId in entityIdSet) {
          val entity = Entity(dm, entityId)
          toRemove.add(entityId)
          onDeleteCallback?.invoke(entity)
          changed = true
        }
      }

      // The set is changed only after both loops, so wasInCache reflects the state before this
      // update.
      toRemove.forEach { entityIdSet.remove(it) }
      toAdd.forEach { entityIdSet.add(it) }
    }

    return changed
  }

  private fun rebuildList(dm: DataModel) {
    // mutableSetOf keeps insertion order, so entities appear in the order they were first added.
    cachedEntities = entityIdSet.map { Entity(dm, it) }
  }

  companion object {
    /**
     * Creates a new cached query for the specified [DataModel], defaulting to
     * [EntityContext.getDataModel] if [dm] is not provided.
     */
    fun create(
        dm: DataModel = EntityContext.getDataModel()!!,
        initializer: CachedQueryBuilder.() -> FilteredCachedQueryNode
    ): CachedQuery {
      val builder = CachedQueryBuilder()
      val filteredNode = builder.initializer()
      val componentIds = mutableListOf<Int>()
      // Ids from every Has node are tracked, Or branches included; duplicates are kept.
      collectComponentIds(filteredNode.queryNode, componentIds)
      val builtQuery = buildQueryFromNode(filteredNode.queryNode, filteredNode.filterData)
      return CachedQuery(
          builtQuery = builtQuery,
          trackedComponentIds = componentIds.toIntArray(),
          dm = dm,
          filterData = filteredNode.filterData)
    }

    private fun collectComponentIds(
        node: CachedQueryNode,
        componentIds: MutableList<Int>
    ) {
      when (node) {
        is CachedQueryNode.Has -> componentIds.addAll(node.componentIds.toList())
        is CachedQueryNode.And -> {
          collectComponentIds(node.left, componentIds)
          collectComponentIds(node.right, componentIds)
        }
        is CachedQueryNode.Or -> {
          collectComponentIds(node.left, componentIds)
          collectComponentIds(node.right, componentIds)
        }
      }
    }

    private fun buildQueryFromNode(
        node: CachedQueryNode,
        filterData: CachedQueryFilterData?
    ): BuiltQuery {
      val queryNode =
          Query.where { convert(this, node) }
      val builtQuery = queryNode.build()
      return BuiltQuery(
          fullList = builtQuery.fullList,
          sortList = builtQuery.sortList,
          filterList = filterData?.filterList,
          filterIntList = filterData?.filterIntList,
          filterLongList = filterData?.filterLongList,
          filterFloatList = filterData?.filterFloatList,
          filterStringList = filterData?.filterStringList)
    }

    private fun convert(builder: QueryBuilder, node: CachedQueryNode): QueryNode =
        when (node) {
          is CachedQueryNode.Has -> builder.has(*node.componentIds)
          is CachedQueryNode.And -> convert(builder, node.left) and convert(builder, node.right)
          is CachedQueryNode.Or -> convert(builder, node.left) or convert(builder, node.right)
        }
  }
}
