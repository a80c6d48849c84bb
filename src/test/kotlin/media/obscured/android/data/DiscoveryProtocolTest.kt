/*
 * Tests DiscoveryProtocol.parseBroadcast, which turns a reply's bytes, the sender's address and
 * the request's correlation id into a DiscoveryHint, or null for a reply it refuses. The hint's
 * host comes from the sender argument, and the blank friendly name in the reply becomes "Obscured
 * Media".
 */
package media.obscured.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Only a well-formed reply to this request becomes a hint, addressed to its sender. */
class DiscoveryProtocolTest {
    private val id = "0123456789abcdef0123456789abcdef"
    private val correlation = "fe".repeat(16)

    /**
     * Builds the JSON reply with each field replaceable, so every rejected case differs from the
     * accepted reply by one field.
     */
    private fun reply(protocol: String = "obscured-media-lan", correlationId: String = correlation, serverId: String = id, port: Int = 43721, extra: String = "") =
        """{"protocol":"$protocol","version":1,"correlationId":"$correlationId","serverId":"$serverId","friendlyName":" ","port":$port,"apiMajor":1$extra}""".encodeToByteArray()

    @Test
    fun parsesAReplyToThisRequest() {
        assertEquals(
            DiscoveryHint(id, "Obscured Media", "10.0.0.7", 43721, 1, "directed-broadcast"),
            DiscoveryProtocol.parseBroadcast(reply(), "10.0.0.7", correlation),
        )
    }

    @Test
    fun ignoresForeignOrMalformedReplies() {
        // In order: another protocol, another request's correlation id, an upper-case server id,
        // port zero, an extra address field, and the reply truncated to 40 bytes.
        val rejected = listOf(
            reply(protocol = "other-lan"),
            reply(correlationId = "00".repeat(16)),
            reply(serverId = id.uppercase()),
            reply(port = 0),
            reply(extra = ""","address":"8.8.8.8""""),
            reply().copyOf(40),
        )
        // The payload's text is the assertion message, so a failure shows which case was accepted.
        for (payload in rejected) assertNull(payload.decodeToString(), DiscoveryProtocol.parseBroadcast(payload, "10.0.0.7", correlation))
        // A valid reply from an empty sender address still gives no hint.
        assertNull(DiscoveryProtocol.parseBroadcast(reply(), "", correlation))
    }
}
