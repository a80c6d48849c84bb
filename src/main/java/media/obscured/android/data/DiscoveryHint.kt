package media.obscured.android.data

/**
 * A server found by discovery (or remembered), before its identity is verified. method names how
 * it was found: "mdns", "directed-broadcast", "remembered" or "zerotier".
 */
data class DiscoveryHint(
    val serverId: String,
    val friendlyName: String,
    val address: String,
    val port: Int,
    val apiMajor: Int,
    val method: String,
)
