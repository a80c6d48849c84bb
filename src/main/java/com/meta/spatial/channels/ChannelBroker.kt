package com.meta.spatial.channels

import android.os.Messenger

/**
 * The channel broker — the rendezvous point for channels.
 *
 * This interface mirrors the [IChannelBroker] AIDL interface but is
 * implemented as a Kotlin interface layered on top of the raw Binder.
 */
interface ChannelBroker {
    // --- Registration ---

    /** Register a channel with its type information. */
    fun register(channelId: ChannelId, messenger: Messenger, typeToken: String)

    /** Unregister a channel. */
    fun unregister(channelId: ChannelId)

    /** Look up a channel's transport by ID. */
    fun lookup(channelId: ChannelId): Messenger?

    /** Resolve a channel reference to a [Channel] proxy instance. */
    suspend fun <T : ChannelMessage> resolveChannel(ref: ChannelRef<T>): Channel<T>

    // --- Discovery ---

    /** Find channels matching a type pattern. */
    fun discoverByType(typeToken: String): List<ChannelId>

    /** Find channels advertising a capability. */
    fun discoverByCapability(capability: String): List<ChannelId>

    /** Advertise a capability for a channel. */
    fun advertise(channelId: ChannelId, capability: String)

    /** Remove a capability from a channel. */
    fun removeCapability(channelId: ChannelId, capability: String)

    /** Whether the broker client is connected and functional. */
    val isConnected: Boolean
}
