/*
 * Carries tracing state for one cast request: two fixed IDs set at construction, plus mutable
 * fields marked for cross-thread visibility.
 */
package media.obscured.android.data

import java.util.concurrent.atomic.AtomicBoolean

class CastRequestTrace(
    val castAttemptId: String,
    val clientRequestId: String,
) {
    @Volatile
    var requestSequence: Long = 0
    /**
     * AtomicBoolean lets each of these one-time steps be claimed once via compareAndSet, even
     * across threads.
     */
    val requestHeadersSent = AtomicBoolean(false)
    val responseHeadersReceived = AtomicBoolean(false)
    val cleanupScheduled = AtomicBoolean(false)
    @Volatile
    var serverRequestId: String = ""
    @Volatile
    var castSessionId: String = ""
}
