package com.meta.spatial.core

/**
 * A utility to hook up entity event listeners to entities that match a query.
 *
 * @see Query
 * @see QueryBuilder
 * @see QueryType
 */
@Deprecated("Use Entity's registerEventListener instead")
class QueryEventListenerManager<T : EventArgs>(
    val query: Query,
    val eventName: String,
    val listener: (Entity, T) -> Unit,
) {

  /**
   * Ids of entities already given the listener, so repeated registerMissing calls never attach it
   * twice.
   */
  private var registrations: HashSet<Long> = HashSet()

  fun registerMissing() {
    for (e in query.eval()) {
      if (!registrations.contains(e.id)) {
        e.registerEventListener(eventName, listener)
        registrations.add(e.id)
      }
    }
  }

  /**
   * Only forgets the recorded ids. Listeners already attached stay, and the next registerMissing
   * attaches them again.
   */
  fun dispose() {
    registrations = HashSet()
  }

  @Suppress("Deprecation", "DeprecatedCallableAddReplaceWith")
  fun finalize() {
    dispose()
  }
}
