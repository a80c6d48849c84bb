package com.meta.spatial.channels.routing

import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import com.meta.spatial.channels.ObjectChannels
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * High-level routing abstraction for sending messages to panels/entities.
 *
 * For cross-boundary communication, the sender only needs:
 * - The target entity/component ID (a number)
 * - A way to construct the appropriate ObjectChannelRef type
 *
 * Messages are routed by entity ID, with a separate router per message type.
 *
 * Example usage:
 * ```kotlin
 * val router = PanelRouter.default
 *
 * // Register a panel channel
 * router.register<ShoppingCommand>(panelEntityId, shoppingChannel)
 *
 * // Send commands (fire-and-forget)
 * router.send<ShoppingCommand>(panelEntityId, ShoppingCommand.AddItem("item-1"))
 *
 * // Request/response
 * val response = router.request<GetCartRequest, GetCartResponse>(
 *     entityId = panelEntityId,
 *     request = GetCartRequest.new()
 * )
 * ```
 *
 * Thread safety: routers are held in a concurrent map.
 */
open class PanelRouter {

    // ==================== Typed Routers ====================

    @PublishedApi
    internal val routers = ConcurrentHashMap<KClass<*>, EntityRouter<*>>()

    /**
     * Get or create a router for a specific message type.
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> router(): EntityRouter<T> {
        // There is one EntityRouter per KClass. The unchecked cast holds because the entry for
        // T::class was created as EntityRouter<T>. Type arguments are erased, so List<String> and
        // List<Int> share one router.
        return routers.computeIfAbsent(T::class) {
            EntityRouter<T>()
        } as EntityRouter<T>
    }

    /**
     * Register a panel's channel for a specific message type.
     *
     * @param T The message type
     * @param entityId The entity ID of the panel
     * @param channel The panel's ObjectChannel for receiving messages
     */
    inline fun <reified T : Any> register(
        entityId: Long,
        channel: ObjectChannel<T>
    ): () -> Unit = router<T>().register(entityId, channel)

    /**
     * Unregister a panel's channel for a specific message type.
     */
    inline fun <reified T : Any> unregister(entityId: Long) {
        // router<T>() adds an empty router for T if none exists, so unregistering or querying an
        // unknown type still creates one.
        router<T>().unregister(entityId)
    }

    /**
     * Get a panel's channel for a specific message type.
     */
    inline fun <reified T : Any> get(entityId: Long): ObjectChannel<T>? {
        return router<T>().get(entityId)
    }

    /**
     * Send a command to a panel (fire-and-forget).
     *
     * The panel must have registered a channel for this command type.
     *
     * @param entityId Entity ID of the target panel
     * @param command The command to send
     * @throws NoRouteException if no channel is registered for this entity/type
     */
    suspend inline fun <reified T : Any> send(entityId: Long, command: T) {
        router<T>().send(entityId, command)
    }

    /**
     * Try to send a command without blocking.
     *
     * @return true if sent, false if not (no route, buffer full)
     */
    inline fun <reified T : Any> trySend(entityId: Long, command: T): Boolean {
        return router<T>().trySend(entityId, command)
    }

    /**
     * Make a request to a panel and wait for a response.
     *
     * This creates an ephemeral response channel and sends the request
     * with it attached. The panel should respond via the response channel.
     *
     * @param Req Request type (must extend EntityRequest)
     * @param Resp Response type
     * @param entityId Entity ID of the target panel
     * @param request The request to send
     * @param timeout Maximum time to wait for response
     * @return Response from the panel
     * @throws NoRouteException if no channel is registered for this entity/type
     * @throws RequestTimeoutException if response times out
     */
    suspend inline fun <reified Req : EntityRequest<Resp>, reified Resp : Any> request(
        entityId: Long,
        request: Req,
        timeout: Duration = 30.seconds
    ): Resp {
        // Get the registered channel for the request type
        val channel = router<Req>().get(entityId)
            ?: throw NoRouteException("No route for entity $entityId")

        // Create ephemeral response channel
        val responseChannel = ObjectChannels.inProcess<Resp>()
        // The route was looked up with get, so an entity with only a factory fails with
        // NoRouteException. The finally block closes the response channel on every path: response,
        // timeout or failed send.
        try {
            // The panel receives the value returned by withResponseChannel, which carries a
            // reference to the response channel, not the original request.
            val requestWithResponse = request.withResponseChannel(responseChannel.toRef()) as Req
            // Sending happens outside withTimeout, so time spent suspended on a full request
            // channel does not count toward the timeout.
            channel.send(requestWithResponse)

            return withTimeout(timeout) {
                responseChannel.receive()
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException. Rethrowing it as
            // RequestTimeoutException stops the caller's coroutine from treating the timeout as
            // its own cancellation.
            throw RequestTimeoutException("Request timed out after $timeout for entity ${request.targetEntityId}", e)
        } finally {
            responseChannel.close()
        }
    }

    // ==================== Query Methods ====================

    /**
     * Check if a panel is registered for a command type.
     */
    inline fun <reified T : Any> hasPanel(entityId: Long): Boolean {
        return router<T>().hasRoute(entityId)
    }

    /**
     * Get the channel reference for a panel (for routing to other processes).
     */
    inline fun <reified T : Any> getRef(entityId: Long): ObjectChannelRef<T>? {
        return router<T>().getRef(entityId)
    }

    // ==================== Lifecycle ====================

    /**
     * Clear all registrations for a specific command type.
     */
    inline fun <reified T : Any> clearType() {
        router<T>().clear()
    }

    /**
     * Clear all registrations.
     */
    fun clearAll() {
        // Each router is cleared before the map is dropped, so EntityRouter instances already
        // obtained through router<T>() are emptied rather than left holding routes.
        routers.values.forEach { it.clear() }
        routers.clear()
    }

    /**
     * default is one instance shared across the process. Separately constructed PanelRouter
     * instances keep their own registrations.
     */
    companion object {
        /**
         * Shared default router instance.
         */
        val default: PanelRouter = PanelRouter()
    }
}
