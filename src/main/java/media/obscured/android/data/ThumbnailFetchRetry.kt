package media.obscured.android.data

import kotlinx.coroutines.delay

/**
 * The leading 0 makes the first attempt immediate; four attempts wait 750 + 1500 + 3000 = 5250 ms
 * in total.
 */
internal val thumbnailGenerationRetryDelaysMs = listOf(0L, 750L, 1_500L, 3_000L)

/**
 * Calls [fetch] once per entry of [retryDelaysMs], waiting that long first
 * when it is positive. A 404 moves on to the next attempt; any other failure
 * is rethrown at once. When every attempt answers 404, the last one is thrown.
 */
internal suspend fun fetchThumbnailWithGenerationWait(
    retryDelaysMs: List<Long> = thumbnailGenerationRetryDelaysMs,
    onWaiting: (attempt: Int, delayMs: Long) -> Unit = { _, _ -> },
    fetch: suspend () -> ByteArray,
): ByteArray {
    // An empty list would leave lastNotFound null, so fail here instead.
    require(retryDelaysMs.isNotEmpty())
    var lastNotFound: ApiException? = null

    retryDelaysMs.forEachIndexed { index, delayMs ->
        val attempt = index + 1
        // A zero delay never calls onWaiting; attempt numbers start at 1.
        if (delayMs > 0L) {
            onWaiting(attempt, delayMs)
            delay(delayMs)
        }
        try {
            return fetch()
        } catch (error: ApiException) {
            if (error.status != 404) throw error
            lastNotFound = error
        }
    }
    // Reached only after every attempt answered 404, so this is set.
    throw requireNotNull(lastNotFound)
}

/**
 * The local thumbnail is only used when the server also reports one.
 */
internal fun localThumbnailCanSatisfyRequest(
    serverReportsThumbnail: Boolean,
    localThumbnailPresent: Boolean,
): Boolean = serverReportsThumbnail && localThumbnailPresent
