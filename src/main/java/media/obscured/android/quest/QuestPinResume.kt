/*
 * Allows a PIN to resume a session only within an hour of locking. lock records the first lock
 * time, and clear bumps a generation that cancels any unlock in progress. unlock verifies the PIN,
 * then checks the session and reconnects if trust allows, and rechecks freshness after each step
 * that may suspend.
 */
package media.obscured.android.quest

import java.util.concurrent.CancellationException
import media.obscured.android.data.QuickResumeResult

class QuestPinResume(private val now: () -> Long) {
    private var generation = 0
    private var lockedAt: Long? = null

    fun lock() {
        // Repeated locks keep the earliest time, so the window is not extended.
        if (lockedAt == null) lockedAt = now()
    }

    fun clear() {
        generation++
        lockedAt = null
    }

    suspend fun unlock(
        pin: String,
        verify: (String) -> QuickResumeResult,
        sessionValid: suspend () -> Boolean,
        hasTrust: () -> Boolean,
        reconnect: suspend () -> Unit,
    ): QuestPinResumeResult {
        val observedGeneration = generation
        // Without a prior lock there is nothing to resume.
        val observedLockedAt = lockedAt ?: return QuestPinResumeResult.AuthenticationRequired
        // Throws if cleared meanwhile; false once the lock is older than the allowed absence.
        fun current(): Boolean {
            if (observedGeneration != generation) throw CancellationException("Quest resume cancelled")
            val elapsed = now() - observedLockedAt
            // A negative elapsed time, from a clock going backwards, also forces full
            // authentication.
            return elapsed >= 0L && elapsed < MAX_ABSENCE_MS
        }
        if (!current()) return QuestPinResumeResult.AuthenticationRequired
        return when (val result = verify(pin)) {
            is QuickResumeResult.Rejected -> QuestPinResumeResult.Rejected(result.retryAtMs)
            QuickResumeResult.FullAuthenticationRequired -> QuestPinResumeResult.AuthenticationRequired
            QuickResumeResult.Resumed -> {
                val alive = sessionValid()
                // Rechecked because sessionValid may suspend long enough for clear or expiry.
                if (!current()) return QuestPinResumeResult.AuthenticationRequired
                if (alive) return QuestPinResumeResult.Ready(false)
                if (!hasTrust()) return QuestPinResumeResult.AuthenticationRequired
                reconnect()
                if (!current()) return QuestPinResumeResult.AuthenticationRequired
                // The true flag tells the caller a reconnect happened.
                QuestPinResumeResult.Ready(true)
            }
        }
    }

    companion object {
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, one hour.
         */
        const val MAX_ABSENCE_MS = 60L * 60L * 1_000L
    }
}
