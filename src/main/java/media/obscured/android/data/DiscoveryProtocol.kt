package media.obscured.android.data

import kotlinx.serialization.json.Json

/**
 * The parsing rules of the two discovery methods: mDNS TXT attributes and the JSON reply to the
 * "obscured-media-lan" directed-broadcast request (a BroadcastResponse).
 */
internal object DiscoveryProtocol {
    private const val PROTOCOL = "obscured-media-lan"
    private const val VERSION = 1
    private val json = Json { ignoreUnknownKeys = false }
    private val serverIdPattern = Regex("^[0-9a-f]{32}$")

    /** One hint per server id; the first one seen is kept. */
    fun deduplicate(hints: List<DiscoveryHint>): List<DiscoveryHint> = hints.distinctBy { it.serverId }

    /**
     * Returns null unless the TXT record names a 32-hex server id, a numeric API major and TLS, and
     * the port is valid. The trust mode is only advertised; the certificate is verified on probe.
     */
    fun parseNsdAttributes(
        id: String,
        api: String,
        tls: String,
        trustMode: String,
        friendlyName: String,
        serverAddress: String,
        port: Int,
    ): DiscoveryHint? {
        if (!serverIdPattern.matches(id) || port !in 1..65535) return null
        val apiMajor = api.trim().toIntOrNull() ?: return null
        if (tls.trim().lowercase() !in setOf("1", "true", "yes")) return null
        return DiscoveryHint(
            serverId = id,
            friendlyName = friendlyName.trim().ifEmpty { "Obscured Media" },
            address = serverAddress,
            port = port,
            apiMajor = apiMajor,
            method = "mdns",
        )
    }

    /**
     * Returns null unless the datagram is a BroadcastResponse for this protocol and version that
     * echoes [correlationId], with a 32-hex server id and a valid port. The address is the
     * datagram's sender, not a value from the payload.
     */
    fun parseBroadcast(payload: ByteArray, senderAddress: String, correlationId: String): DiscoveryHint? {
        val response = runCatching {
            json.decodeFromString(BroadcastResponse.serializer(), payload.decodeToString())
        }.getOrNull() ?: return null
        if (response.protocol != PROTOCOL || response.version != VERSION || response.correlationId != correlationId) {
            return null
        }
        if (!serverIdPattern.matches(response.serverId) || response.port !in 1..65535 || senderAddress.isEmpty()) {
            return null
        }
        return DiscoveryHint(
            serverId = response.serverId,
            friendlyName = response.friendlyName.trim().ifEmpty { "Obscured Media" },
            address = senderAddress,
            port = response.port,
            apiMajor = response.apiMajor,
            method = "directed-broadcast",
        )
    }
}
