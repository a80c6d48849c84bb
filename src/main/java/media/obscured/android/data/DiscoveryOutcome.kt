package media.obscured.android.data

/**
 * The result of the latest discovery run, used to explain an empty server list.
 */
enum class DiscoveryOutcome {
    SEARCHING,
    FOUND,
    NO_ADVERTISEMENTS,
    NETWORK_INTERFACE_UNAVAILABLE,
    ADVERTISEMENT_UNREACHABLE,
    TLS_OR_TRUST_FAILURE,
}
