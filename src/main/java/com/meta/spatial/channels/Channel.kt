package com.meta.spatial.channels

import kotlinx.coroutines.flow.Flow

/**
 * A typed communication channel.
 *
 * All channels expose a Kotlin channel-like interface with [Flow] integration:
 * ```kotlin
 * // Send
 * channel.send(MyMessage(...))
 *
 * // Receive
 * channel.asFlow().collect { msg -> ... }
 * ```
 */
interface Channel<T : ChannelMessage> {
    /** The globally unique ID for this channel. */
    val channelId: ChannelId

    /** True if this channel has been closed for receiving. */
    val isClosedForReceive: Boolean

    /** True if this channel has been closed for sending. */
    val isClosedForSend: Boolean

    /**
     * Send a message to the channel. Behaviour on a full buffer depends on
     * the channel's [BufferOverflow] strategy. Throws if this channel is closed.
     */
    suspend fun send(value: T)

    /**
     * Receive a message from the channel. Suspends if empty.
     * Throws if the channel is closed.
     */
    suspend fun receive(): T?

    /**
     * Non-suspending receive: returns a message if available, or null.
     */
    fun tryReceive(): T?

    /** Obtain a [Flow] view of this channel for collection. */
    fun asFlow(): Flow<T>

    /** Close this channel. Further sends will throw. */
    fun close()

    /** Obtain a serializable reference to this channel. */
    fun toRef(): ChannelRef<T> = ChannelRef(channelId)
}
