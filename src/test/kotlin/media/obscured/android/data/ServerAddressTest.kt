/*
 * Checks ServerAddress.parse, which trims the input, accepts a bare host or an https URL with a
 * trailing slash, and fills in port 43721 when no port is given. Also checks
 * ServerAddress.requirePrivate, which returns the address unchanged for a site-local IPv4 host and
 * throws IllegalArgumentException otherwise.
 */
package media.obscured.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A manual address is parsed with its default port, and only site-local IPv4 servers pass. */
@RunWith(RobolectricTestRunner::class)
class ServerAddressTest {
    @Test
    fun parsesHostAndDefaultPort() {
        assertEquals(ServerAddress("10.1.2.3", 43721), ServerAddress.parse(" 10.1.2.3 "))
        assertEquals(ServerAddress("192.168.0.9", 8443), ServerAddress.parse("https://192.168.0.9:8443/"))
    }

    @Test
    fun refusesInsecureOrDecoratedAddresses() {
        // Rejected in order: empty input, plain http, a path, user info, and a port above 65535.
        for (input in listOf("", "http://10.0.0.2", "10.0.0.2/library", "https://user@10.0.0.2", "10.0.0.2:70000"))
            assertThrows(input, IllegalArgumentException::class.java) { ServerAddress.parse(input) }
    }

    @Test
    fun acceptsOnlySiteLocalIpv4() {
        assertEquals(ServerAddress("172.16.4.1", 43721), ServerAddress.requirePrivate(ServerAddress("172.16.4.1", 43721)))
        for (host in listOf("127.0.0.1", "8.8.4.4", "169.254.1.1"))
            assertThrows(host, IllegalArgumentException::class.java) { ServerAddress.requirePrivate(ServerAddress(host, 43721)) }
    }
}
