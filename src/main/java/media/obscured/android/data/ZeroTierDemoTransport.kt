/*
 * Routes a TCP connection to one server through a ZeroTier node whose SDK classes are found by
 * name at runtime, and hands callers a java.net.Proxy to use for it. get gives one shared
 * instance; proxyFor, under a mutex, starts the node and joins the network if needed, then builds
 * or reuses a ConnectTunnelProxy whose opener creates a ZeroTier socket for each connection. node,
 * bridge and the bridge's host and port are shared state, changed only inside proxyFor.
 * activeProxyFor only reads that state.
 */
package media.obscured.android.data

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/// DEMO ONLY: do not use for production.
///
/// This optional proxy moves a TCP stream to the server through a ZeroTier virtual network. The ZeroTier libraries
/// are loaded reflectively so builds without them still work.
class ZeroTierDemoTransport(context: Context) {

    /**
     * Keeps the application context so the singleton does not hold on to an Activity.
     */
    private val appContext = context.applicationContext
    private val lock = Mutex()
    private val networkIdText = ""

    /**
     * Network id is parsed as hexadecimal in ensureJoined, so proxyFor refuses to run unless this
     * text is non-empty.
     */
    val enabled: Boolean get() = networkIdText.isNotEmpty()

    /**
     * Typed Any because the node class is only known through reflection.
     */
    private var node: Any? = null
    private var bridge: ConnectTunnelProxy? = null
    private var bridgeHost: String? = null
    private var bridgePort: Int = 0

    /**
     * Returns the existing proxy only when it was built for exactly this host and port; it never
     * creates one and does not take the lock.
     */
    fun activeProxyFor(address: ServerAddress): Proxy? =
        bridge?.takeIf { bridgeHost == address.host && bridgePort == address.port }?.proxy

    suspend fun proxyFor(address: ServerAddress): Proxy = lock.withLock {
        require(enabled) { "This build has no ZeroTier demo network." }
        ensureJoined()
        // A bridge serves one host and port, so a new target closes the old bridge and builds a
        // fresh one.
        if (bridgeHost != address.host || bridgePort != address.port || bridge == null) {
            bridge?.close()
            bridge = ConnectTunnelProxy(address.host, address.port) {
                // Opens the connection to the server through the ZeroTier node.
                val socketClass = sdkClass("com.zerotier.sockets.ZeroTierSocket")
                // Any reflective or connection failure is wrapped as IOException so callers see
                // one error type.
                val socket = try {
                    socketClass.getConstructor(String::class.java, Int::class.javaPrimitiveType)
                        .newInstance(address.host, address.port)
                } catch (cause: Exception) {
                    throw IOException("ZeroTier could not connect to the server.", cause)
                }
                TunnelStreams(
                    input = socketClass.getMethod("getInputStream").invoke(socket) as InputStream,
                    output = socketClass.getMethod("getOutputStream").invoke(socket) as OutputStream,
                    closeSocket = { socketClass.getMethod("close").invoke(socket) },
                )
            }
            bridgeHost = address.host
            bridgePort = address.port
        }
        requireNotNull(bridge).proxy
    }

    private suspend fun ensureJoined() = withContext(Dispatchers.IO) {
        // Unsigned parse allows ids with the top bit set, such as sixteen hex digits starting with
        // f.
        val networkId = java.lang.Long.parseUnsignedLong(networkIdText, 16)
        // The node is created, initialized from its storage folder and started only once, then
        // reused.
        val zeroTierNode = node ?: run {
            val nodeClass = sdkClass("com.zerotier.sockets.ZeroTierNode")
            val created = nodeClass.getConstructor().newInstance()
            val storage = appContext.filesDir.resolve("zerotier-demo")
            storage.mkdirs()
            val initialized = nodeClass.getMethod("initFromStorage", String::class.java)
                .invoke(created, storage.absolutePath) as Int
            check(initialized == 0) { "ZeroTier identity could not be initialized." }
            val started = nodeClass.getMethod("start").invoke(created) as Int
            check(started == 0) { "ZeroTier could not start." }
            node = created
            created
        }
        val nodeClass = zeroTierNode.javaClass
        // Allows 30 seconds, in nanoseconds, for the node to come online.
        var deadline = System.nanoTime() + 30_000_000_000L
        while (true) {
            if (nodeClass.getMethod("isOnline").invoke(zeroTierNode) as Boolean) {
                // Joins only when the network is not already usable, so a later call does not join
                // again.
                if (nodeClass.getMethod("isNetworkTransportReady", java.lang.Long.TYPE).invoke(zeroTierNode, networkId) as Boolean == false) {
                    val joined = nodeClass.getMethod("join", java.lang.Long.TYPE).invoke(zeroTierNode, networkId) as Int
                    check(joined == 0) { "ZeroTier could not join the demo network." }
                }
                // Resets the deadline so waiting for network readiness gets its own 30 seconds.
                deadline = System.nanoTime() + 30_000_000_000L
                break
            }
            if (System.nanoTime() >= deadline) throw IOException("ZeroTier did not come online.")
            delay(250)
        }
        while (true) {
            if (nodeClass.getMethod("isNetworkTransportReady", java.lang.Long.TYPE).invoke(zeroTierNode, networkId) as Boolean) return@withContext
            if (System.nanoTime() >= deadline) {
                // Shows the node id as ten hex digits, for example 0x1234 becomes 0000001234, so
                // it can be authorized.
                val nodeId = nodeClass.getMethod("getId").invoke(zeroTierNode) as Long
                throw IOException(
                    "ZeroTier network is not ready. Authorize node ${java.lang.Long.toHexString(nodeId).padStart(10, '0')} in your network controller."
                )
            }
            delay(250)
        }
    }

    /**
     * Turns a missing SDK class into IOException instead of ClassNotFoundException.
     */
    private fun sdkClass(name: String): Class<*> = try {
        Class.forName(name)
    } catch (cause: ClassNotFoundException) {
        throw IOException("The ZeroTier demo library is missing from this build.", cause)
    }

    companion object {
        @Volatile private var instance: ZeroTierDemoTransport? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and only the first
         * caller's context is used.
         */
        fun get(context: Context): ZeroTierDemoTransport = instance ?: synchronized(this) {
            instance ?: ZeroTierDemoTransport(context).also { instance = it }
        }
    }
}
