package com.meta.spatial.channels

import com.meta.spatial.channels.impl.InProcessChannel

/**
 * Factory and utility object for working with ObjectChannels.
 * Provides methods to create channels, discover channels by type or capability, and manage channel references.
 */
object ObjectChannels {
    /**
     * Create a new in-process channel with a bounded buffer (default capacity 64).
     * Channels are automatically registered in the InProcessRegistry upon creation.
     * 
     * @param T The type of objects this channel will carry
     * @return A new InProcessChannel instance
     * @example
     * ```
     * val eventChannel = ObjectChannels.create<PointerEvent>()
     * val stateChannel = ObjectChannels.create<MyState>()
     * ```
     */
    public inline fun <reified T : Any> create(
        capacity: Int = 64,
        onBufferOverflow: BufferOverflow = BufferOverflow.THROW
    ): ObjectChannel<T> {
        // qualifiedName is null for local and anonymous classes, so the JVM name is the fallback.
        // discover<T>() derives its token the same way, so a channel made here can be found by
        // type.
        val typeToken = T::class.qualifiedName ?: T::class.java.name
        return InProcessChannel(typeToken = typeToken, capacity = capacity, onBufferOverflow = onBufferOverflow)
    }

    /** Same as [create] with its defaults. */
    public inline fun <reified T : Any> make(): ObjectChannel<T> = create()

    /** Same as [create] with its defaults. */
    public inline fun <reified T : Any> channel(): ObjectChannel<T> = create()

    /** Same as [create] with its defaults. */
    public inline fun <reified T : Any> inProcess(): ObjectChannel<T> = create()

    /**
     * Create a new rendezvous (capacity=0) in-process channel.
     * Senders suspend until a receiver is ready.
     */
    public inline fun <reified T : Any> createRendezvous(): ObjectChannel<T> {
        // With capacity 0 the overflow policy never applies, so SUSPEND is fixed and senders wait
        // for a receiver.
        val typeToken = T::class.qualifiedName ?: T::class.java.name
        return InProcessChannel(typeToken = typeToken, capacity = 0, onBufferOverflow = BufferOverflow.SUSPEND)
    }

    /**
     * Discover all channels registered for a specific type.
     * This searches the InProcessRegistry for channels that match the given type token.
     * 
     * @param T The type of objects the channels should carry
     * @return List of channels matching the specified type
     * @example
     * ```
     * val inputChannels = ObjectChannels.discover<PointerEvent>()
     * ```
     */
    public inline fun <reified T : Any> discover(): List<ObjectChannel<T>> {
        val typeToken = T::class.qualifiedName ?: T::class.java.name
        // The cast cannot check T because of type erasure, so the type token is the real filter.
        // mapNotNull drops ids that lookup does not resolve to an ObjectChannel.
        return InProcessRegistry.discoverByType(typeToken)
            .mapNotNull { channelId -> InProcessRegistry.lookup(channelId) as? ObjectChannel<T> }
    }

    /**
     * Discover all channels with a specific capability.
     * Capabilities are arbitrary strings that can be used to tag channels (e.g., "input", "render", "state").
     * 
     * @param T The type of objects the channels should carry
     * @param capability The capability string to search for
     * @return List of channels with the specified capability
     * @example
     * ```
     * val renderChannels = ObjectChannels.discoverByCapability<RenderState>("render")
     * ```
     */
    public inline fun <reified T : Any> discoverByCapability(capability: String): List<ObjectChannel<T>> {
        // Only the capability selects channels here, and the cast to ObjectChannel<T> is
        // unchecked. Every channel advertising a given capability should therefore carry the same
        // type.
        return InProcessRegistry.discoverByCapability(capability)
            .mapNotNull { channelId -> InProcessRegistry.lookup(channelId) as? ObjectChannel<T> }
    }

    /**
     * Advertise a capability for a channel.
     * This registers the capability in the InProcessRegistry so the channel can be discovered
     * using discoverByCapability.
     * 
     * @param channel The channel to advertise the capability for
     * @param capability The capability string to advertise
     * @example
     * ```
     * val channel = ObjectChannels.create<PointerEvent>()
     * ObjectChannels.advertise(channel, "input")
     * ```
     */
    public fun advertise(channel: ObjectChannel<*>, capability: String) {
        // Capabilities are keyed by channel id, so they follow the channel and not any single
        // reference to it.
        InProcessRegistry.advertise(channel.id, capability)
    }

    /**
     * Remove a capability from a channel.
     * This unregisters the capability from the InProcessRegistry.
     * 
     * @param channel The channel to remove the capability from
     * @param capability The capability string to remove
     * @example
     * ```
     * ObjectChannels.removeCapability(channel, "input")
     * ```
     */
    public fun removeCapability(channel: ObjectChannel<*>, capability: String) {
        // Only this capability is removed. Type registration and any other capabilities stay.
        InProcessRegistry.removeCapability(channel.id, capability)
    }

    /**
     * Resolve a channel reference to an actual channel instance.
     * 
     * @param T The type of objects the channel carries
     * @param ref The channel reference to resolve
     * @return The actual channel instance
     * @example
     * ```
     * val ref = ObjectChannelRef("channel-id-123")
     * val channel = ObjectChannels.resolve(ref)
     * ```
     */
    public fun <T : Any> resolve(ref: ObjectChannelRef<T>): ObjectChannel<T> {
        return ref.resolve()
    }
}
