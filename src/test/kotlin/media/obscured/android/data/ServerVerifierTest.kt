/*
 * Three ways verification refuses a server. ServerVerifier.probe refuses one whose discovery hint
 * names another server id or API major. ObscuredRepository.authenticate fails when the selected
 * endpoint's SPKI pin doesn't match the server's certificate. selectServer refuses an endpoint
 * with the remembered server's id but a different pin.
 */
package media.obscured.android.data

import kotlinx.coroutines.runBlocking
import media.obscured.android.testing.LanServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A server is trusted only as it identified itself, by its discovery hint, pin and remembered identity. */
@RunWith(RobolectricTestRunner::class)
class ServerVerifierTest {
    /**
     * A getter, so LanServer's address and port are read each time the address is used.
     */
    private val address get() = ServerAddress(LanServer.address, LanServer.port)

    @Test
    fun refusesAServerThatDisagreesWithItsDiscoveryHint() = runBlocking {
        val verifier = ServerVerifier(DiagnosticsStore())
        val found = verifier.probe(address)
        val hint = DiscoveryHint(found.serverId, found.friendlyName, found.host, found.port, 1, "directed-broadcast")
        // A hint built from the server's own answer passes and gives back the same server id.
        assertEquals(found.serverId, verifier.probe(address, hint, hint.method).serverId)
        for (wrong in listOf(hint.copy(serverId = "0".repeat(32)), hint.copy(apiMajor = 2)))
            // assertThrows takes a plain lambda, so each suspend probe runs in its own
            // runBlocking.
            assertThrows(IncompatibleServerException::class.java) { runBlocking { verifier.probe(address, wrong, wrong.method) } }
    }

    @Test
    fun refusesACertificateOtherThanThePinnedOne() = runBlocking {
        val repository = ObscuredRepository(RuntimeEnvironment.getApplication(), DiagnosticsStore())
        val found = repository.verifyManual("${LanServer.address}:${LanServer.port}")
        // A well-formed sha256 pin, 43 base64 characters plus padding, that differs from the
        // server's. authenticate then throws, and tlsFailureReason reads CertificateRejected from
        // the error.
        repository.selectServer(found.copy(spkiPin = "sha256/" + "A".repeat(43) + "="))
        val error = assertThrows(Exception::class.java) { runBlocking { repository.authenticate(LanServer.password) } }
        assertEquals("CertificateRejected", tlsFailureReason(error))
    }

    @Test
    fun refusesAChangedIdentityOfTheRememberedServer() = runBlocking {
        val repository = ObscuredRepository(RuntimeEnvironment.getApplication(), DiagnosticsStore())
        val found = repository.verifyManual("${LanServer.address}:${LanServer.port}")
        repository.selectServer(found)
        // With found selected, the same server id arriving with another pin throws
        // ServerIdentityChangedException.
        assertThrows(ServerIdentityChangedException::class.java) {
            repository.selectServer(found.copy(spkiPin = "sha256/" + "A".repeat(43) + "="))
        }
        // The refused change leaves the remembered server as it was, so verifying again returns an
        // equal endpoint.
        assertEquals(found, repository.verifyManual("${LanServer.address}:${LanServer.port}"))
    }
}
