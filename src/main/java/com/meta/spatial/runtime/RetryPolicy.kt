/*
 * Exponential backoff settings in which the delay grows by backoffMultiplier per attempt, capped
 * at maxDelayMs.
 */
package com.meta.spatial.runtime

import kotlin.math.pow

data class RetryPolicy(
    val maxRetries: Int = 3,
    val initialDelayMs: Long = 1000,
    val backoffMultiplier: Double = 2.0,
    val maxDelayMs: Long = 30000
) {
    /**
     * With the defaults, attempt 0 gives 1000 ms and attempt 2 gives 4000 ms. Attempt 5 would give
     * 32000 ms and is capped to 30000 ms.
     */
    fun delayForAttempt(attempt: Int): Long {
        return (initialDelayMs * backoffMultiplier.pow(attempt.toDouble())).toLong()
            .coerceAtMost(maxDelayMs)
    }
}
