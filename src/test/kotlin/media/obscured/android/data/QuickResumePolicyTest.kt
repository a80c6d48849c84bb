/*
 * Checks QuickResumePolicy.evaluate, which takes a QuickResumeRecord, whether the PIN matched,
 * whether the server session is valid and the current time. It returns the next record together
 * with a QuickResumeResult. The caller keeps the returned record and passes it to the next call,
 * as the loop below does.
 */
package media.obscured.android.data

import org.junit.Assert.assertEquals
import org.junit.Test

/** PIN quick resume backs off after failures and falls back to a full sign-in. */
class QuickResumePolicyTest {
    @Test
    fun backsOffThenRequiresFullSignIn() {
        var record = QuickResumeRecord(enabled = true)
        var now = 0L
        // Failures one to four lock for 1, 2, 4 and 8 seconds. For example, the third failure at
        // now = 3 000 is rejected until 7 000, and the clock then moves to 7 000 for the fourth
        // try.
        for (delay in listOf(1_000L, 2_000L, 4_000L, 8_000L)) {
            val (next, result) = QuickResumePolicy.evaluate(record, pinMatches = false, serverSessionValid = true, nowMs = now)
            assertEquals(QuickResumeResult.Rejected(now + delay), result)
            // A try during the lock is neither checked nor counted.
            assertEquals(next to result, QuickResumePolicy.evaluate(next, true, true, now + delay - 1))
            record = next; now += delay
        }
        // The fifth wrong PIN, at now = 15 000, needs full authentication. From then on, even a
        // right PIN with a valid session gets FullAuthenticationRequired.
        val (locked, result) = QuickResumePolicy.evaluate(record, pinMatches = false, serverSessionValid = true, nowMs = now)
        assertEquals(QuickResumeResult.FullAuthenticationRequired, result)
        assertEquals(QuickResumeResult.FullAuthenticationRequired, QuickResumePolicy.evaluate(locked, true, true, now).second)
    }

    @Test
    fun resumesWithTheRightPinOnlyWhileTheServerSessionHolds() {
        val record = QuickResumeRecord(enabled = true, failures = 2, lockedUntilMs = 500)
        // At exactly lockedUntilMs the lock is over. A resume resets the failures and the lock to
        // the defaults.
        assertEquals(QuickResumeRecord(enabled = true) to QuickResumeResult.Resumed, QuickResumePolicy.evaluate(record, true, true, 500))
        // A right PIN without a valid server session does not resume. It marks the record as
        // needing full authentication and keeps its failure count.
        assertEquals(
            record.copy(fullAuthenticationRequired = true) to QuickResumeResult.FullAuthenticationRequired,
            QuickResumePolicy.evaluate(record, pinMatches = true, serverSessionValid = false, nowMs = 500),
        )
        val disabled = QuickResumeRecord(enabled = false)
        assertEquals(disabled to QuickResumeResult.FullAuthenticationRequired, QuickResumePolicy.evaluate(disabled, true, true, 0))
    }
}
