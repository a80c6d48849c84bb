/*
 * Caches one component object per entity id for a single component type. borrow hands back the
 * cached object flagged true only when it is clean and cachable, returns it flagged false
 * otherwise, and creates and stores a new one when none exists. recycle only sets a flag, so
 * entries stay until clearEnt or clear.
 */
package com.meta.spatial.core

/**
 * These top-level counters are shared by all pools and are bumped in borrow.
 */
var CP_Stats_ComponentBorrows = 0UL
var CP_Stats_ComponentCreates = 0UL

var CP_Stats_ComponentBorrowFailedDirty = 0UL

var CP_Stats_ComponentBorrowFailedNotCachable = 0UL

var CP_Stats_ComponentBorrowFailedRecycled = 0UL

/**
 * Pool for managing ComponentBase objects for a specific component type, keyed by entity ID.
 */
class ComponentPool<T : ComponentBase>(
    private val producer: () -> T,
    private val name: String,
) {
  private val objRefPool = HashMap<Long, T>()

  fun borrow(entID: Long): Pair<T, Boolean> {
    if (objRefPool.contains(entID)) {
      val res = objRefPool.get(entID)

      // A stored null falls through to the create path below.
      if (res != null) {
        // For example, lastMutationVersion 5 with timeStamp 4 is dirty, and the object is still
        // returned but flagged false.
        val dirty =
            res.lastMutationVersion != res.timeStamp.toULong()
        if (dirty || !res.cachable) {
          if (dirty) CP_Stats_ComponentBorrowFailedDirty += 1UL
          // One call can bump both failure counters.
          if (!res.cachable) CP_Stats_ComponentBorrowFailedNotCachable += 1UL

          res.recycled = false
          return Pair(res, false)
        }
        CP_Stats_ComponentBorrows += 1UL
        res.recycled = false
        return Pair(res, true)
      }
    }
    CP_Stats_ComponentCreates += 1UL
    return Pair(borrowOrCreate(entID), false)
  }

  /**
   * Always builds a new object, replacing any entry stored for this entity.
   */
  private fun borrowOrCreate(entID: Long): T {
    val obj = producer()
    obj.setPool(this, entID)
    objRefPool.put(entID, obj)
    return obj
  }

  /**
   * Bound to entity id 0 and never stored, so recycle ignores it.
   */
  fun createWithoutEnt(): Pair<T, Boolean> {
    val obj = producer()
    obj.setPool(this, 0L)
    return Pair(obj, false)
  }

  fun recycle(obj: ComponentBase, entID: Long) {
    if (entID == 0L) return
    obj.recycled = true
  }

  fun hasComponent(entID: Long): Boolean {
    return objRefPool.contains(entID)
  }

  fun clearEnt(entID: Long) {
    objRefPool.remove(entID)
  }

  fun clear() {
    objRefPool.clear()
  }
}
