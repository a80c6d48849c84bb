/*
 * Sends messages to a channel owned by another process by wrapping each value in a Bundle under
 * KEY_PAYLOAD and posting it to that process's Messenger. The proxy is send-only: receive calls
 * return nothing or throw. The closed flag, set by close or by a dead remote process, makes later
 * sends fail.
 */
package com.meta.spatial.channels.impl

import android.os.Bundle
import android.os.DeadObjectException
import android.os.Message
import android.os.Messenger
import android.os.Parcelable
import android.os.RemoteException
import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelId
import com.meta.spatial.channels.ChannelMessage
import com.meta.spatial.channels.exceptions.ChannelClosedException
import com.meta.spatial.channels.exceptions.ChannelFullException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Proxy for sending to a remote channel in another process.
 */
class RemoteChannelProxy<T : ChannelMessage>(
    override val channelId: ChannelId,
    private val remoteMessenger: Messenger,
    private val onBufferOverflow: BufferOverflow = BufferOverflow.THROW
) : Channel<T> {

    @Volatile private var closed = false

    override suspend fun send(value: T) {
        // The closed check runs inside the main-dispatcher block, so a send after close or after a
        // DeadObjectException throws before any message is built.
        withContext(Dispatchers.Main) {
            if (closed)
                throw ChannelClosedException("Remote channel closed: ${channelId.uuid}")

            val message = Message.obtain()
            // The cast requires every T to be Parcelable; a message that is not Parcelable fails
            // here with ClassCastException.
            val bundle = Bundle().apply { putParcelable(KEY_PAYLOAD, value as Parcelable) }
            message.data = bundle

            try {
                remoteMessenger.send(message)
            } catch (e: DeadObjectException) {
                // A dead remote process closes the proxy for good; nothing resets closed.
                closed = true
                throw ChannelClosedException("Remote process died for channel: ${channelId.uuid}", e)
            } catch (e: RemoteException) {
                // Other remote failures become ChannelFullException under THROW and SUSPEND, while
                // both DROP policies lose the message without an error.
                when (onBufferOverflow) {
                    BufferOverflow.THROW ->
                        throw ChannelFullException("Failed to send to remote channel: ${channelId.uuid}", e)
                    BufferOverflow.SUSPEND ->
                        throw ChannelFullException("Remote channel not accepting messages: ${channelId.uuid}", e)
                    BufferOverflow.DROP_OLDEST,
                    BufferOverflow.DROP_LATEST -> {
                        // Fire and forget
                    }
                }
            }
        }
    }

    override suspend fun receive(): T {
        // Cannot receive on proxy
        throw UnsupportedOperationException(
            "Cannot receive on a remote channel proxy. Only the local channel owner can receive messages."
        )
    }

    override fun tryReceive(): T? {
        return null
    }

    override fun asFlow(): Flow<T> = emptyFlow()

    override fun close() {
        // Only stops further sends from this proxy; the remote channel is not notified.
        closed = true
    }

    override val isClosedForSend: Boolean
        get() = closed

    override val isClosedForReceive: Boolean
        get() = true // Remote proxies can't receive locally
}
