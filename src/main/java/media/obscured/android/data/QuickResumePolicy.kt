/*
 * Decides whether a PIN quick resume succeeds and returns the next record with the outcome, so
 * callers must store that returned record. Each wrong PIN goes through afterFailure. It adds a
 * growing lockout until the fifth failure, which demands full authentication.
 */
package media.obscured.android.data

/** Failure state machine for quick resume. */
object QuickResumePolicy {
    const val MAX_FAILURES = 5

    fun afterFailure(record: QuickResumeRecord, nowMs: Long): QuickResumeRecord {
        val failures = record.failures + 1
        return if (failures >= MAX_FAILURES) {
            // The lockout is cleared because this flag now blocks resume in evaluate.
            record.copy(failures = failures, lockedUntilMs = 0L, fullAuthenticationRequired = true)
        } else {
            // Capped exponential backoff: 1, 2, 4, then 8 seconds.
            val delay = 1_000L shl record.failures.coerceIn(0, 3)
            record.copy(failures = failures, lockedUntilMs = nowMs + delay)
        }
    }

    fun evaluate(
        record: QuickResumeRecord,
        pinMatches: Boolean,
        serverSessionValid: Boolean,
        nowMs: Long,
    ): Pair<QuickResumeRecord, QuickResumeResult> {
        if (
            !record.enabled ||
            record.fullAuthenticationRequired ||
            !serverSessionValid
        ) {
            // A disabled record is returned unchanged rather than flagged.
            val next = if (record.enabled) {
                record.copy(fullAuthenticationRequired = true)
            } else {
                record
            }
            return next to QuickResumeResult.FullAuthenticationRequired
        }
        // A correct PIN during lockout is still rejected and resets nothing.
        if (nowMs < record.lockedUntilMs) {
            return record to QuickResumeResult.Rejected(record.lockedUntilMs)
        }
        if (pinMatches) {
            return record.copy(failures = 0, lockedUntilMs = 0L) to QuickResumeResult.Resumed
        }
        val next = afterFailure(record, nowMs)
        val result = if (next.fullAuthenticationRequired) {
            QuickResumeResult.FullAuthenticationRequired
        } else {
            QuickResumeResult.Rejected(next.lockedUntilMs)
        }
        return next to result
    }
}
