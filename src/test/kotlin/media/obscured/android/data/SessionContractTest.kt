/*
 * Tests validateNativeSession, which accepts a SessionCreated only for the expected device id and
 * with well-formed fields, yielding a ValidatedNativeSession of access token, lifetime and scope.
 * Also tests SessionActivityLease, which decides from the time of the last authenticated activity
 * whether a session may still be used.
 */
package media.obscured.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** What a sign-in response must be to open a session, and how long the session stays usable. */
class SessionContractTest {
    private val device = "0123456789abcdef0123456789abcdef"
    private val token = "ab".repeat(32)
    private val session = SessionCreated(device, "cd".repeat(32), 3600, LibraryScope.FULL, token, "ef".repeat(32))

    @Test
    fun validatesTheSessionContract() {
        assertEquals(ValidatedNativeSession(token, 3600, LibraryScope.FULL), validateNativeSession(session, device))
        // Each copy breaks one field: another device id, a 62-character CSRF token, a lifetime of
        // 0 or of 43 201 seconds, a missing or upper-case access token, and a non-hex trust
        // credential.
        val broken = listOf(
            session.copy(deviceId = "f".repeat(32)),
            session.copy(csrfToken = "cd".repeat(31)),
            session.copy(expiresInSeconds = 0),
            session.copy(expiresInSeconds = 43_201),
            session.copy(accessToken = null),
            session.copy(accessToken = token.uppercase()),
            session.copy(trustCredential = "not-hex"),
        )
        for (created in broken)
            assertThrows(created.toString(), AuthenticationProtocolException::class.java) { validateNativeSession(created, device) }
    }

    @Test
    fun activityExtendsTheLeaseUntilItLapsesOrIsCleared() {
        val lease = SessionActivityLease()
        lease.recordAuthenticatedActivity(0)
        // Activity recorded before establish gives no usable lease.
        assertFalse(lease.canUse(0))
        lease.establish(nowMs = 1_000, expiresInSeconds = 10)
        // With a 10-second lifetime, activity at 8 000 keeps the lease usable through 17 999 but
        // not at 18 000. The window therefore runs from the last activity, not from establish at 1
        // 000.
        lease.recordAuthenticatedActivity(8_000)
        assertTrue(lease.canUse(17_999))
        assertFalse(lease.canUse(18_000))
        lease.establish(nowMs = 0, expiresInSeconds = 0)
        // Re-establishing with a zero lifetime still reports 1 000 ms remaining at time 0.
        assertEquals(1_000, lease.remainingMs(0))
        lease.clear()
        assertFalse(lease.canUse(0))
    }
}
