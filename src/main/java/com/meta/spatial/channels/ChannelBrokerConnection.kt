package com.meta.spatial.channels

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Messenger
import android.os.Process
import android.util.Log
import com.meta.spatial.channels.exceptions.BrokerConnectionException
import com.meta.spatial.channels.exceptions.ChannelResolutionException
import com.meta.spatial.channels.impl.LocalChannel
import com.meta.spatial.channels.impl.RemoteChannelProxy
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages the connection between an app process and the
 * [ChannelBrokerService]. Handles binding, lifecycle, and
 * proxying to the broker via [IChannelBroker].
 *
 * This is the client-side counterpart of [ChannelBrokerService].
 *
 * Usage:
 * ```kotlin
 * val connection = ChannelBrokerConnection(context)
 * connection.bind()
 * // ... use connection ...
 * connection.unbind()
 * ```
 */
class ChannelBrokerConnection(
    private val context: Context,
) : ChannelBroker {
    private var brokerService: IChannelBroker? = null
    private var isBound = false
    private var bindDeferred: CompletableDeferred<IChannelBroker>? = null
    private val bindMutex = Mutex()

    /** The locally-created channels (for lifecycle tracking). */
    val localChannels = mutableMapOf<ChannelId, LocalChannel<*>>()

    companion object {
        private const val TAG = "ChannelBrokerConnection"

        /** Default buffer capacity for new channels. */
        const val DEFAULT_CAPACITY = 64
    }

    /** Bind to the channel broker service. */
    fun bind() {
        if (!isBound) {
            val intent = Intent(context, ChannelBrokerService::class.java)
            // isBound takes the bindService result, so a failed bind leaves it false and the next
            // bind() retries.
            isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            if (!isBound) {
                Log.e(TAG, "Failed to bind to ChannelBrokerService")
            }
        }
    }

    /**
     * Await the connection to the broker. Suspends until the
     * broker service is available.
     */
    suspend fun awaitConnection(): IChannelBroker {
        // The mutex is held across the await, so concurrent callers queue here and later ones
        // return the cached broker once the first has connected.
        bindMutex.withLock {
            brokerService?.let { return it }
            if (!isBound) bind()
            if (!isBound) throw BrokerConnectionException("Failed to bind to ChannelBrokerService")
            val deferred = CompletableDeferred<IChannelBroker>()
            // Stored so onServiceConnected can complete it; each waiting call gets a fresh
            // deferred.
            bindDeferred = deferred
            brokerService?.let { deferred.complete(it) }
            try {
                return deferred.await()
            } catch (e: Exception) {
                throw BrokerConnectionException("Failed to connect to broker", e)
            }
        }
    }

    /** Unbind from the channel broker service and close all local channels. */
    fun unbind() {
        // Close all local channels first
        localChannels.values.forEach { channel ->
            try {
                // Failures are logged per channel so the remaining channels still get closed.
                channel.close()
            } catch (e: Exception) {
                Log.w(TAG, "Error closing channel", e)
            }
        }
        localChannels.clear()

        if (isBound) {
            try {
                // unbindService throws IllegalArgumentException if the connection is not
                // registered; state is reset below either way.
                context.unbindService(serviceConnection)
            } catch (e: Exception) {
                Log.w(TAG, "Error unbinding from ChannelBrokerService", e)
            }
            isBound = false
            brokerService = null
        }
    }

    /** True if this connection is bound and ready to use. */
    override val isConnected: Boolean
        get() = isBound && brokerService != null

    /** Create a new local channel with the given capacity and overflow strategy. */
    inline fun <reified T : ChannelMessage> createChannel(
        capacity: Int = DEFAULT_CAPACITY,
        onBufferOverflow: BufferOverflow = BufferOverflow.THROW,
    ): Channel<T> {
        val channelId = ChannelId(
            UUID.randomUUID().toString(),
            T::class.qualifiedName ?: T::class.java.name,
            Process.myPid(),
        )
        val channel = LocalChannel<T>(channelId, this, capacity, onBufferOverflow)
        // Tracked here so unbind() closes it.
        localChannels[channelId] = channel
        return channel
    }

    /** Discover all channels of the given type. */
    inline fun <reified T : ChannelMessage> discoverChannels(): List<Channel<T>> {
        // Same type-token expression as createChannel, so the tokens match for the same T.
        val typeToken = T::class.qualifiedName ?: T::class.java.name
        val ids = discoverByType(typeToken)
        // IDs with no messenger or a failing lookup are dropped, so the result can be shorter than
        // the discovered ID list.
        return ids.mapNotNull { id ->
            try {
                lookup(id)?.let { RemoteChannelProxy<T>(id, it) }
            } catch (e: Exception) {
                null
            }
        }
    }

    /** Discover channels by capability. */
    fun <T : ChannelMessage> discoverByCapabilityTyped(capability: String): List<Channel<T>> {
        // T is not reified, so it is never checked against the channel's actual type.
        val ids = discoverByCapability(capability)
        return ids.mapNotNull { id ->
            try {
                lookup(id)?.let { RemoteChannelProxy<T>(id, it) }
            } catch (e: Exception) {
                null
            }
        }
    }

    // --- Private ---

    private fun requireBroker(): IChannelBroker {
        // Throws rather than waiting, so the synchronous broker methods need an established
        // connection; awaitConnection is the suspending path.
        val service = brokerService
            ?: throw BrokerConnectionException("Not connected to broker. Call bind() first.")
        return service
    }

    // --- ChannelBroker implementation (delegates via IChannelBroker) ---

    override fun register(channelId: ChannelId, messenger: Messenger, typeToken: String) {
        requireBroker().registerChannel(channelId, messenger, typeToken)
    }

    override fun unregister(channelId: ChannelId) {
        // When not connected, the broker call is skipped, but local tracking is still removed.
        brokerService?.unregisterChannel(channelId)
        localChannels.remove(channelId)
    }

    override fun lookup(channelId: ChannelId): Messenger? {
        return requireBroker().lookupChannel(channelId)
    }

    override suspend fun <T : ChannelMessage> resolveChannel(ref: ChannelRef<T>): Channel<T> {
        // Unlike the other broker methods, this suspends until connected instead of throwing.
        val broker = awaitConnection()
        val messenger = broker.lookupChannel(ref.channelId)
            ?: throw ChannelResolutionException.notFound(ref.channelId.uuid)
        return RemoteChannelProxy(ref.channelId, messenger)
    }

    override fun discoverByType(typeToken: String): List<ChannelId> {
        return requireBroker().discoverByType(typeToken)
    }

    override fun discoverByCapability(capability: String): List<ChannelId> {
        return requireBroker().discoverByCapability(capability)
    }

    override fun advertise(channelId: ChannelId, capability: String) {
        requireBroker().advertiseCapability(channelId, capability)
    }

    override fun removeCapability(channelId: ChannelId, capability: String) {
        requireBroker().removeCapability(channelId, capability)
    }

    // --- Service connection ---

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "Connected to ChannelBrokerService")
            brokerService = IChannelBroker.Stub.asInterface(service)
            // Completes a pending awaitConnection; when nothing is waiting, bindDeferred is null
            // and this does nothing.
            bindDeferred?.complete(brokerService!!)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "Disconnected from ChannelBrokerService")
            brokerService = null
            // The binding stays registered, so isBound is kept; the system reconnects when the
            // service restarts and unbind() still releases it.
        }
    }
}
