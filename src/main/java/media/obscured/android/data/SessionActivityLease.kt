package media.obscured.android.data

/**
 * Tracks the authenticated idle lease: a deadline that authenticated activity
 * pushes forward by the server-issued idle window.
 */
internal class SessionActivityLease {
    private var idleWindowMs: Long = 0
    private var deadlineMs: Long = 0

    @Synchronized
    fun establish(nowMs: Long, expiresInSeconds: Int) {
        // Windows below one second become one second, so 0 or a negative value still gives a 1,000
        // ms lease.
        idleWindowMs = expiresInSeconds.coerceAtLeast(1).toLong() * 1_000
        deadlineMs = nowMs + idleWindowMs
    }

    @Synchronized
    fun recordAuthenticatedActivity(nowMs: Long) {
        // Before establish or after clear, activity does not start a lease.
        if (idleWindowMs > 0) {
            deadlineMs = nowMs + idleWindowMs
        }
    }

    @Synchronized
    fun canUse(nowMs: Long): Boolean = idleWindowMs > 0 && nowMs < deadlineMs

    @Synchronized
    fun remainingMs(nowMs: Long): Long = (deadlineMs - nowMs).coerceAtLeast(0)

    @Synchronized
    fun clear() {
        idleWindowMs = 0
        deadlineMs = 0
    }
}
