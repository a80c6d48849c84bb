/*
 * Receives typed messages sent through [messenger] and buffers them for local readers. The
 * constructor registers the messenger with the broker. Its handler runs on the main looper,
 * unparcels each payload and launches a coroutine that calls send. send stores the value in a
 * kotlinx buffer whose overflow handling follows the chosen BufferOverflow. Readers take values
 * through receive, tryReceive or asFlow. The closed flag is shared by the handler, send and close;
 * close cancels pending deliveries, closes the buffer and unregisters from the broker.
 */
package com.meta.spatial.channels.impl

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.RemoteException
import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.ChannelBroker
import com.meta.spatial.channels.ChannelId
import com.meta.spatial.channels.ChannelMessage
import com.meta.spatial.channels.exceptions.BrokerConnectionException
import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

// Bundle key under which a message's payload travels
const val KEY_PAYLOAD = "channel_payload"

/**
 * Channel owned by this process; messages arriving through its [messenger] are
 * delivered into a local buffer.
 */
class LocalChannel<T : ChannelMessage>
@Throws(RemoteException::class, BrokerConnectionException::class)
constructor(
    override val channelId: ChannelId,
    private val broker: ChannelBroker,
    capacity: Int = 64,
    private val onBufferOverflow: BufferOverflow = BufferOverflow.THROW,
) : com.meta.spatial.channels.Channel<T> {

    /**
     * SUSPEND and THROW both build a plain Channel(capacity), whose default overflow suspends the
     * sender. THROW differs only in that send uses trySend, so a full buffer fails at once: with
     * capacity 64 and 64 unread values, a 65th raises ChannelFullException.
     */
    private val internalChannel: Channel<T> =
        when (onBufferOverflow) {
            BufferOverflow.SUSPEND -> Channel(capacity)
            BufferOverflow.DROP_OLDEST ->
                Channel(capacity, kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST)
            BufferOverflow.DROP_LATEST ->
                Channel(capacity, kotlinx.coroutines.channels.BufferOverflow.DROP_LATEST)
            BufferOverflow.THROW -> Channel(capacity)
        }

    /**
     * SupervisorJob keeps one failed delivery coroutine from cancelling the rest; close cancels
     * the scope, dropping deliveries not yet finished.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var closed = false

    // Messenger for IPC
    val messenger = Messenger(IncomingHandler())

    init {
        broker.register(channelId, messenger, channelId.typeToken)
    }

    private inner class IncomingHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Messages that arrive after close are ignored.
            if (closed) return
            // Ensure ClassLoader is set for Parcelable extraction
            msg.data?.apply {
                // The Bundle needs this class loader to resolve the concrete Parcelable class of T
                // when unparcelling.
                classLoader = this@LocalChannel.javaClass.classLoader
                @Suppress("UNCHECKED_CAST")
                val payload = getParcelable<Parcelable>(KEY_PAYLOAD) as T?
                if (payload != null) {
                    scope.launch {
                        // Messages that cannot be delivered are dropped
                        try {
                            send(payload)
                        } catch (e: ChannelFullException) {
                        } catch (e: ChannelClosedException) {
                        }
                    }
                }
            }
        }
    }

    override val isClosedForSend: Boolean
        get() = closed || internalChannel.isClosedForSend

    override val isClosedForReceive: Boolean
        get() = closed || internalChannel.isClosedForReceive

    @Throws(ChannelClosedException::class, ChannelFullException::class)
    override suspend fun send(value: T) {
        if (closed)
            throw ChannelClosedException("Cannot send on closed channel: ${channelId.uuid}")

        // trySend never suspends: success returns, a closed buffer maps to ChannelClosedException
        // and a full one to ChannelFullException.
        if (onBufferOverflow == BufferOverflow.THROW) {
            val result = internalChannel.trySend(value)
            if (result.isSuccess) {
                return
            } else if (result.isFailure) {
                if (result.isClosed)
                    throw ChannelClosedException("Channel closed: ${channelId.uuid}")
                else throw ChannelFullException("Channel buffer full: ${channelId.uuid}")
            }
        } else {
            // Under SUSPEND this waits for free space; the DROP policies never wait and discard
            // the oldest or the incoming value instead.
            try {
                internalChannel.send(value)
            } catch (e: ClosedSendChannelException) {
                throw ChannelClosedException("Channel closed: ${channelId.uuid}", e)
            }
        }
    }

    @Throws(ChannelClosedException::class)
    override suspend fun receive(): T {
        try {
            // Suspends until a value is buffered; after close, values already buffered are still
            // returned before the closed exception.
            return internalChannel.receive()
        } catch (e: ClosedReceiveChannelException) {
            throw ChannelClosedException("Channel closed: ${channelId.uuid}", e)
        }
    }

    /**
     * Returns null both when the buffer is empty and when it is closed.
     */
    override fun tryReceive(): T? {
        return internalChannel.tryReceive().getOrNull()
    }

    override fun asFlow(): Flow<T> = internalChannel.receiveAsFlow()

    /**
     * Repeated calls do nothing because of the closed flag; unregister runs last, so a
     * RemoteException from it comes after local teardown is done.
     */
    @Throws(RemoteException::class)
    override fun close() {
        if (!closed) {
            closed = true
            scope.cancel()
            internalChannel.close()
            broker.unregister(channelId)
        }
    }
}
