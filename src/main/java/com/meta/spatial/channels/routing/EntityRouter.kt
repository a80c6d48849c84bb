package com.meta.spatial.channels.routing

import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import java.util.concurrent.ConcurrentHashMap

/**
 * Routes messages to specific entities using their entity IDs.
 *
 * Routing is a direct lookup by entity ID.
 *
 * Example:
 * ```kotlin
 * val router = EntityRouter<ShoppingCommand>()
 * router.register(entityId, panelChannel)
 * router.send(entityId, AddItem("item-1"))
 * ```
 */
class EntityRouter<T> {

    private val routes = ConcurrentHashMap<Long, ObjectChannel<T>>()
    private val factories = ConcurrentHashMap<Long, () -> ObjectChannel<T>>()

    /**
     * Register a channel for an entity.
     * Returns a cleanup lambda that unregisters the entity.
     */
    fun register(entityId: Long, channel: ObjectChannel<T>): () -> Unit {
        // Replaces any channel already registered for this ID. A factory set for the same ID is
        // kept.
        routes[entityId] = channel
        // The cleanup removes whatever channel and factory the ID holds when it runs, not only the
        // channel passed here.
        return { unregister(entityId) }
    }

    /**
     * Unregister an entity's channel.
     */
    fun unregister(entityId: Long) {
        routes.remove(entityId)
        factories.remove(entityId)
    }

    /**
     * Get the channel for an entity.
     */
    fun get(entityId: Long): ObjectChannel<T>? = routes[entityId]

    /**
     * Get the channel for an entity, creating it if necessary.
     */
    fun getOrCreate(entityId: Long, factory: () -> ObjectChannel<T>): ObjectChannel<T> {
        // computeIfAbsent runs the factory at most once per absent ID, even under concurrent
        // calls. The factory must not modify this router's maps.
        return routes.computeIfAbsent(entityId) { factory() }
    }

    /**
     * Register a factory for lazy channel creation.
     */
    fun setFactory(entityId: Long, factory: () -> ObjectChannel<T>) {
        factories[entityId] = factory
    }

    /**
     * Send a message to an entity's channel.
     * If a factory is registered but no channel exists yet, the channel
     * will be created on first send.
     */
    suspend fun send(entityId: Long, message: T) {
        // A factory-built channel is stored in routes, so the factory runs once until the route is
        // removed. Concurrent first sends share one channel.
        val channel = routes[entityId]
            ?: factories[entityId]?.let { factory ->
                routes.computeIfAbsent(entityId) { factory() }
            }
            ?: throw NoRouteException("No route registered for entity: $entityId")

        channel.send(message)
    }

    /**
     * Try to send a message without blocking.
     */
    fun trySend(entityId: Long, message: T): Boolean {
        // Unlike send, this never builds a channel from a factory, so an ID that has only a
        // factory returns false.
        val channel = routes[entityId] ?: return false
        return channel.trySend(message)
    }

    /**
     * Check if an entity has a registered route.
     */
    fun hasRoute(entityId: Long): Boolean = routes.containsKey(entityId)

    /**
     * Get a portable reference for an entity's channel.
     */
    fun getRef(entityId: Long): ObjectChannelRef<T>? = routes[entityId]?.toRef()

    /**
     * Get all registered entity IDs.
     */
    fun registeredEntities(): Set<Long> = routes.keys.toSet()

    /**
     * Clear all routes.
     */
    fun clear() {
        // Both maps are cleared so a leftover factory cannot recreate a cleared route on the next
        // send.
        routes.clear()
        factories.clear()
    }
}
