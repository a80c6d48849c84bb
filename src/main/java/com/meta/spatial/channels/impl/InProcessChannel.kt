package com.meta.spatial.channels.impl

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.InProcessRegistry
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannelRef
import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Channel for communication between components in the same process.
 * Supports typed messages with a typeToken for type safety and discovery.
 * 
 * @param T The type of objects this channel carries
 * @param id Unique identifier for this channel (defaults to UUID)
 * @param typeToken Type identifier for discovery/type checking
 * @param capacity Buffer capacity (default: 64, use 0 for rendezvous)
 * @param onBufferOverflow Overflow behavior if applicable (default: THROW)
 */
public class InProcessChannel<T : Any>(
    override val id: String = UUID.randomUUID().toString(),
    private val typeToken: String,
    private val capacity: Int = 64,
    private val onBufferOverflow: BufferOverflow = BufferOverflow.THROW
) : ObjectChannel<T> {
    
    /**
     * Volatile because send checks this outside the lock, after close may have set it on another
     * thread.
     */
    @Volatile
    private var closed = false
    
    /**
     * Capacity 0 means rendezvous whatever onBufferOverflow says.
     */
    public val isRendezvous: Boolean = capacity == 0

    /**
     * Capacity 0 is tested first. THROW and SUSPEND both get a plain suspending buffer, and THROW
     * is enforced in send through trySend.
     */
    private val internalChannel =
        when {
            capacity == 0 -> Channel<T>(Channel.RENDEZVOUS)
            onBufferOverflow == BufferOverflow.SUSPEND -> Channel<T>(capacity)
            onBufferOverflow == BufferOverflow.DROP_OLDEST ->
                Channel<T>(capacity, kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST)
            onBufferOverflow == BufferOverflow.DROP_LATEST ->
                Channel<T>(capacity, kotlinx.coroutines.channels.BufferOverflow.DROP_LATEST)
            else -> Channel<T>(capacity)
        }
    private val lock = ReentrantLock()
    
    /**
     * This must stay below internalChannel and lock, so both are set before the registry can hand
     * this channel out.
     */
    init {
        // Auto-register this channel with the in-process registry.
        InProcessRegistry.register(this, typeToken)
    }
    
    override val isClosedForSend: Boolean
        get() = closed || internalChannel.isClosedForSend
    
    override val isClosedForReceive: Boolean
        get() = closed || internalChannel.isClosedForReceive
    
    /**
     * Only the non-suspending THROW path runs under the lock. A suspended send never holds it, so
     * close and trySend are not blocked.
     */
    override suspend fun send(value: T) {
        lock.withLock {
            if (closed) throw ChannelClosedException("Cannot send on closed channel: $id")
            if (!isRendezvous && onBufferOverflow == BufferOverflow.THROW) {
                // Non-rendezvous THROW behavior: fail immediately when the buffer is full
                val result = internalChannel.trySend(value)
                // withLock is inline, so this returns from send itself.
                if (result.isSuccess) return
                if (result.isClosed) throw ChannelClosedException("Channel closed: $id")
                throw ChannelFullException("Channel buffer full: $id")
            }
        }

        // Rendezvous or non-THROW overflow behavior: suspending send outside the lock
        if (closed) throw ChannelClosedException("Cannot send on closed channel: $id")
        // close can land between the check above and this call, so the kotlinx close exception is
        // mapped here.
        try {
            internalChannel.send(value)
        } catch (e: ClosedSendChannelException) {
            throw ChannelClosedException("Channel closed: $id", e)
        }
    }
    
    /**
     * Never throws, and returns false when closed or full. With DROP_OLDEST or DROP_LATEST, a full
     * buffer still reports success.
     */
    override fun trySend(value: T): Boolean {
        return lock.withLock {
            if (closed) false else internalChannel.trySend(value).isSuccess
        }
    }
    
    /**
     * The closed flag is not checked, so elements buffered before close are still delivered. This
     * throws only once the channel is closed and empty.
     */
    override suspend fun receive(): T {
        return try {
            internalChannel.receive()
        } catch (e: ClosedReceiveChannelException) {
            throw ChannelClosedException("Channel closed: $id", e)
        }
    }
    
    /**
     * null means either empty or closed. The two cases cannot be told apart here.
     */
    override fun tryReceive(): T? {
        return internalChannel.tryReceive().getOrNull()
    }
    
    /**
     * Each element goes to only one collector, and the flow completes when the channel is closed.
     */
    override fun asFlow(): Flow<T> {
        return internalChannel.receiveAsFlow()
    }
    
    /**
     * Idempotent: unregister runs once, and the lock keeps it from interleaving with a THROW-path
     * send.
     */
    override fun close() {
        lock.withLock {
            if (!closed) {
                closed = true
                internalChannel.close()
                InProcessRegistry.unregister(id)
            }
        }
    }

    /**
     * The ref carries only the id, not the type token.
     */
    override fun toRef(): ObjectChannelRef<T> = ObjectChannelRef(id)
    
    public companion object {
        /**
         * Create a new in-process object channel with a bounded buffer (default capacity 64).
         * 
         * @param T The type of objects this channel will carry
         * @return A new InProcessChannel instance
         */
        public inline fun <reified T : Any> create(
            capacity: Int = 64,
            onBufferOverflow: BufferOverflow = BufferOverflow.THROW
        ): InProcessChannel<T> =
            InProcessChannel(
                typeToken = T::class.qualifiedName ?: T::class.java.name,
                capacity = capacity,
                onBufferOverflow = onBufferOverflow
            )

        /**
         * Create a new rendezvous (capacity=0) in-process channel.
         * Senders suspend until a receiver is ready.
         */
        public inline fun <reified T : Any> createRendezvous(): InProcessChannel<T> =
            InProcessChannel(
                typeToken = T::class.qualifiedName ?: T::class.java.name,
                capacity = 0,
                onBufferOverflow = BufferOverflow.SUSPEND
            )
    }
}
