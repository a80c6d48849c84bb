/*
 * Immutable recovery status whose derived flags come only from phase and category. Controls are
 * restricted exactly while recovering, and the retry and restart options only open once the phase
 * is FAILED.
 */
package media.obscured.android.data

data class PlaybackRecoveryView(
    val phase: PlaybackRecoveryPhase = PlaybackRecoveryPhase.IDLE,
    val category: PlaybackFailureCategory? = null,
    val attempt: Int = 0,
    val maximumAttempts: Int = 0,
    val retryDelayMs: Long = 0,
    val message: String = ""
) {
    val recovering: Boolean
        get() = phase == PlaybackRecoveryPhase.BUFFERING || phase == PlaybackRecoveryPhase.RECONNECTING

    val controlsRestricted: Boolean
        get() = recovering

    val retryAllowed: Boolean
        get() = phase == PlaybackRecoveryPhase.FAILED && playbackFailureCanRetry(category)

    /**
     * A null category still allows a restart, because null matches none of the three excluded
     * categories.
     */
    val restartFromBeginningAllowed: Boolean
        get() = phase == PlaybackRecoveryPhase.FAILED &&
            category != PlaybackFailureCategory.AUTHENTICATION_EXPIRED &&
            category != PlaybackFailureCategory.SERVER_LOCKED &&
            category != PlaybackFailureCategory.USER_CANCELLED
}
