/*
 * Turns typed text into a checked HTTPS host and port, then separately confirms that the host
 * resolves to a private IPv4 address. parse throws IllegalArgumentException carrying a user-facing
 * message; requirePrivate does a blocking name lookup, so it runs on an address parse already
 * produced.
 */
package media.obscured.android.data

import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException

data class ServerAddress(
    val host: String,
    val port: Int,
) {
    val baseUrl: String
        get() = "https://$host:$port"

    companion object {
        fun parse(input: String): ServerAddress {
            val cleaned = input.trim()
            require(cleaned.isNotEmpty()) { "Enter the server address." }

            val candidate = if ("://" in cleaned) cleaned else "https://$cleaned"
            val uri = URI(candidate)
            require(uri.scheme.equals("https", ignoreCase = true)) {
                "The server must use a secure connection."
            }
            require(uri.userInfo == null && uri.query == null && uri.fragment == null) {
                "Enter only the server address and port."
            }
            require(uri.path.isNullOrEmpty() || uri.path == "/") {
                "Enter only the server address and port."
            }

            // A host URI cannot parse, such as one with an underscore, comes back null and becomes
            // empty here, so it fails the check below.
            val host = uri.host?.trim()?.lowercase().orEmpty()
            require(host.isNotEmpty() && '%' !in host) { "That server address is not valid." }
            // Default port when the input gives none.
            val port = if (uri.port == -1) 43721 else uri.port
            require(port in 1..65535) { "That server port is not valid." }

            return ServerAddress(host, port)
        }

        @Throws(UnknownHostException::class)
        fun requirePrivate(address: ServerAddress): ServerAddress {
            // Any single site-local IPv4 result (10/8, 172.16/12, 192.168/16) is enough; IPv6-only
            // hosts never pass, and a failed lookup throws UnknownHostException.
            val usableAddress = InetAddress.getAllByName(address.host).any { candidate ->
                candidate is Inet4Address && candidate.isSiteLocalAddress && !candidate.isLoopbackAddress
            }
            require(usableAddress) {
                "Use a server on this phone's private local network."
            }
            return address
        }
    }
}
