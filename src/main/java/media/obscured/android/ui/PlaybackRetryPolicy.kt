package media.obscured.android.ui

/**
 * The waits before each automatic playback reconnect; retry n (from 1) waits delaysMs[n - 1], and
 * there is no retry past the last entry.
 */
internal data class PlaybackRetryPolicy(
    val delaysMs: List<Long> = listOf(1_000L, 2_000L, 4_000L),
) {
    val maximumAttempts: Int
        get() = delaysMs.size

    /** Null past the last attempt, which ends retrying. */
    fun delayFor(retryNumber: Int): Long? = delaysMs.getOrNull(retryNumber - 1)
}
