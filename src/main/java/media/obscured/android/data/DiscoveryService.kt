/*
 * Finds media servers on the local network by running two searches at once: an mDNS/DNS-SD browse
 * through Android's NsdManager and a directed UDP broadcast from each private IPv4 interface.
 * discover starts both as coroutines, merges their hints through DiscoveryProtocol.deduplicate and
 * records each stage in the DiagnosticsStore. lastOutcome is shared state: discover writes it, the
 * broadcast path sets it when no interface qualifies, and markVerificationFailure lets callers
 * change it after a found server fails. The NSD path turns listener callbacks into one suspending
 * result through a one-shot finish guarded by atomic flags, while the broadcast path blocks on
 * sockets on the IO dispatcher.
 */
package media.obscured.android.data

import android.annotation.SuppressLint
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DiscoveryService(
    context: Context,
    private val diagnostics: DiagnosticsStore,
) {
    private val applicationContext = context.applicationContext
    private val nsdManager = applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val json = Json { ignoreUnknownKeys = false }

    /**
     * Volatile because it is written from coroutines that can run on IO threads and may be read
     * from any other thread.
     */
    @Volatile
    var lastOutcome: DiscoveryOutcome = DiscoveryOutcome.NO_ADVERTISEMENTS
        private set

    /**
     * true gives TLS_OR_TRUST_FAILURE and false gives ADVERTISEMENT_UNREACHABLE; the next discover
     * call overwrites either with SEARCHING.
     */
    fun markVerificationFailure(tlsOrTrust: Boolean) {
        lastOutcome = if (tlsOrTrust) DiscoveryOutcome.TLS_OR_TRUST_FAILURE else DiscoveryOutcome.ADVERTISEMENT_UNREACHABLE
    }

    /**
     * Both searches run in this scope, so if one throws, the other is cancelled and the exception
     * propagates out of discover.
     */
    suspend fun discover(): List<DiscoveryHint> = coroutineScope {
        lastOutcome = DiscoveryOutcome.SEARCHING
        diagnostics.record("Discovery", "Started", mapOf("methods" to "remembered,mdns,directed-broadcast"))
        val jobs = listOf(
            async { discoverNsd(timeoutMs = 6000L) },
            async { discoverBroadcast() },
        )
        val results = DiscoveryProtocol.deduplicate(jobs.awaitAll().flatten())
        // Any result gives FOUND. With no results, NETWORK_INTERFACE_UNAVAILABLE survives only if
        // the broadcast path set it during this run; otherwise the outcome is NO_ADVERTISEMENTS.
        // For example, no private interface plus one mDNS server gives FOUND.
        lastOutcome = if (results.isNotEmpty()) DiscoveryOutcome.FOUND else lastOutcome.takeIf {
            it == DiscoveryOutcome.NETWORK_INTERFACE_UNAVAILABLE
        } ?: DiscoveryOutcome.NO_ADVERTISEMENTS
        diagnostics.record("Discovery", "Completed", mapOf("resultCount" to results.size))
        results
    }

    @SuppressLint("MissingPermission")
    private suspend fun discoverNsd(timeoutMs: Long): List<DiscoveryHint> = suspendCancellableCoroutine { continuation ->
        val hints = ConcurrentHashMap<String, DiscoveryHint>()
        // stopped makes finish run once; started records whether discovery actually began, and
        // only then may it be stopped.
        val stopped = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        var multicastLock: WifiManager.MulticastLock? = null
        val started = AtomicBoolean(false)
        lateinit var listener: NsdManager.DiscoveryListener

        // Runs once: stops discovery, releases the lock and resumes with the hints found so far.
        fun finish(errorCode: Int? = null) {
            if (!stopped.compareAndSet(false, true)) return
            // Drops the pending timeout post, so a finish caused by an error or cancellation does
            // not leave it queued.
            handler.removeCallbacksAndMessages(null)
            // Discovery is stopped here only after onDiscoveryStarted has fired; otherwise
            // onDiscoveryStarted stops it. Stop errors are swallowed so the lock release and
            // resume still happen.
            runCatching { if (started.get()) nsdManager.stopServiceDiscovery(listener) }
            runCatching { multicastLock?.release() }
            errorCode?.let { diagnostics.record("Discovery", "MdnsFailed", mapOf("errorCode" to it)) }
            if (continuation.isActive) {
                // Sorting by lowercase friendly name gives a stable, case-insensitive order before
                // the merge in discover.
                continuation.resume(hints.entries.sortedBy { it.value.friendlyName.lowercase() }.map { it.value })
            }
        }

        listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = finish(errorCode)

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

            override fun onDiscoveryStarted(serviceType: String) {
                started.set(true)
                diagnostics.record("Discovery", "MdnsStarted")
                // Covers the case where finish ran before this callback, when finish could not
                // stop discovery itself.
                if (stopped.get()) runCatching { nsdManager.stopServiceDiscovery(listener) }
            }

            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // Other service types are ignored before any resolve is attempted.
                if (!serviceInfo.serviceType.startsWith("_obscuredmedia._tcp")) return
                nsdManager.resolveService(
                    serviceInfo,
                    object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            diagnostics.record("Discovery", "MdnsResolveFailed", mapOf("errorCode" to errorCode))
                        }

                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            // Hints that parseNsd rejects are dropped silently. Hints resolved
                            // after finish still go into the map but are never returned.
                            val hint = parseNsd(serviceInfo) ?: return
                            hints[hint.serverId] = hint
                            diagnostics.record(
                                "Discovery",
                                "ServerDiscovered",
                                mapOf("method" to "mdns", "serverId" to hint.serverId),
                            )
                        }
                    },
                )
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
        }

        // Cancelling discover, for example when the broadcast branch throws, runs finish so the
        // multicast lock is released.
        continuation.invokeOnCancellation { finish() }

        try {
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Not reference-counted, so the single release in finish frees it however the lock was
            // held.
            multicastLock = wifiManager.createMulticastLock("obscured-media-discovery").apply {
                setReferenceCounted(false)
                acquire()
            }
            nsdManager.discoverServices("_obscuredmedia._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
            // After 6000 ms, finish resumes with whatever has resolved by then.
            handler.postDelayed({ finish() }, timeoutMs)
        } catch (error: Exception) {
            diagnostics.record("Discovery", "MdnsFailed", mapOf("errorCategory" to error::class.java.simpleName))
            // A setup failure resumes with an empty list, so discover can still return the
            // broadcast results.
            finish()
        }
    }

    @Suppress("DEPRECATION")
    private fun parseNsd(service: NsdServiceInfo): DiscoveryHint? {
        val host = service.host?.hostAddress ?: return null
        // Only IPv4 hosts are accepted, and of those only private, non-loopback addresses.
        val address = service.host as? java.net.Inet4Address ?: return null
        if (!address.isSiteLocalAddress || address.isLoopbackAddress) return null
        // TXT values are decoded as UTF-8; each missing key is passed as an empty string, and
        // parseNsdAttributes decides whether the hint is valid.
        val attributes = service.attributes.mapValues { String(it.value, Charsets.UTF_8) }
        return DiscoveryProtocol.parseNsdAttributes(
            id = attributes["id"].orEmpty(),
            api = attributes["api"].orEmpty(),
            tls = attributes["tls"].orEmpty(),
            trustMode = attributes["mode"].orEmpty(),
            friendlyName = service.serviceName,
            serverAddress = host,
            port = service.port,
        )
    }

    private suspend fun discoverBroadcast(): List<DiscoveryHint> = withContext(Dispatchers.IO) {
        // A null interface enumeration becomes an empty list, which leads to
        // NETWORK_INTERFACE_UNAVAILABLE below.
        val interfaces = NetworkInterface.getNetworkInterfaces()
            ?.toList()
            ?.filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .orEmpty()

        // Pairs each private IPv4 address with its subnet broadcast address. Pairs are
        // deduplicated on both addresses and capped at 16, which bounds the number of sockets
        // opened.
        val targets = interfaces.flatMap { networkInterface ->
            networkInterface.interfaceAddresses.mapNotNull { address ->
                val local = address.address as? Inet4Address ?: return@mapNotNull null
                if (!local.isSiteLocalAddress) return@mapNotNull null
                val broadcast = address.broadcast as? Inet4Address ?: return@mapNotNull null
                local to broadcast
            }
        }.distinctBy { "${it.first.hostAddress}|${it.second.hostAddress}" }.take(16)

        if (targets.isEmpty()) {
            lastOutcome = DiscoveryOutcome.NETWORK_INTERFACE_UNAVAILABLE
            return@withContext emptyList()
        }

        // Random correlation id so only replies to this request are accepted.
        val nonce = ByteArray(16).also(SecureRandom()::nextBytes)
        // 16 random bytes become 32 lowercase hex characters.
        val correlationId = nonce.joinToString("") { "%02x".format(it) }
        val requestPayload = json.encodeToString(BroadcastRequest("obscured-media-lan", 1, correlationId))
            .encodeToByteArray()
        // Requests are limited to 512 bytes, the same limit applied to replies.
        if (requestPayload.size > 512) return@withContext emptyList()

        // Interfaces are queried in parallel, so the total time stays near one query of about 1 s.
        // Duplicate serverIds across interfaces keep the first hint.
        coroutineScope {
            targets.map { (local, broadcast) ->
                async(Dispatchers.IO) { queryBroadcast(local, broadcast, correlationId, requestPayload) }
            }.awaitAll().flatten().distinctBy { it.serverId }
        }
    }

    private fun queryBroadcast(
        local: Inet4Address,
        broadcast: Inet4Address,
        correlationId: String,
        requestPayload: ByteArray,
    ): List<DiscoveryHint> {
        val hints = mutableMapOf<String, DiscoveryHint>()
        try {
            // An unbound socket lets reuseAddress be set before bind. Binding to the interface
            // address with port 0 sends the broadcast from that interface and receives replies on
            // an ephemeral port.
            DatagramSocket(null).use { socket ->
                socket.reuseAddress = true
                socket.broadcast = true
                socket.bind(InetSocketAddress(local, 0))
                // The short timeout returns control to the deadline loop; the loop can run up to
                // about 180 ms past the deadline.
                socket.soTimeout = 180
                // The request is sent twice, 120 ms apart, so a single lost datagram does not hide
                // a server.
                repeat(2) { sendIndex ->
                    socket.send(
                        DatagramPacket(
                            requestPayload,
                            requestPayload.size,
                            broadcast,
                            43722,
                        ),
                    )
                    if (sendIndex == 0) Thread.sleep(120L)
                }
                // Collect replies for 900 ms; one extra byte detects oversized datagrams.
                val deadline = System.nanoTime() + 900_000_000L
                val buffer = ByteArray(513)
                while (System.nanoTime() < deadline) {
                    try {
                        val packet = DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        // A reply that fills all 513 bytes may have been truncated, so it is
                        // dropped instead of parsed.
                        if (packet.length > 512) continue
                        val packetAddress = packet.address as? Inet4Address ?: continue
                        if (!packetAddress.isSiteLocalAddress) continue
                        // The parser gets only the received bytes, the sender address and the
                        // correlation id, and returns null for replies that do not match this
                        // request.
                        val hint = DiscoveryProtocol.parseBroadcast(
                            buffer.copyOfRange(0, packet.length),
                            packet.address.hostAddress.orEmpty(),
                            correlationId,
                        ) ?: continue
                        hints[hint.serverId] = hint
                        diagnostics.record(
                            "Discovery",
                            "ServerDiscovered",
                            mapOf("method" to "directed-broadcast", "serverId" to hint.serverId),
                        )
                    } catch (_: SocketTimeoutException) {
                    }
                }
            }
        } catch (error: Exception) {
            // A failure on one interface is recorded, and any hints gathered before it are still
            // returned; other interfaces carry on.
            diagnostics.record("Discovery", "BroadcastInterfaceFailed", mapOf("errorCategory" to error::class.java.simpleName))
        }
        return hints.values.toList()
    }
}
