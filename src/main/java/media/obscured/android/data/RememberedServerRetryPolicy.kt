/*
 * Sets when remembered-server probes fire, as strictly rising millisecond offsets starting at
 * zero, and how long each probe may wait.
 */
package media.obscured.android.data

data class RememberedServerRetryPolicy(
  val attemptOffsetsMs: List<Long> = listOf(0L, 5_500L, 10_000L, 14_500L, 19_000L, 23_000L),
  val firstProbeTimeoutMs: Long = 5_000L,
  val retryProbeTimeoutMs: Long = 3_000L,
) {
  init {
    require(attemptOffsetsMs.isNotEmpty())
    require(attemptOffsetsMs.first() == 0L)
    require(attemptOffsetsMs.zipWithNext().all { (previous, next) -> next > previous })
    require(firstProbeTimeoutMs > 0L)
    require(retryProbeTimeoutMs > 0L)
  }

  /** Per-probe timeout: a longer allowance for the first attempt, shorter for retries. */
  fun timeoutFor(attempt: Int): Long = if (attempt == 1) {
    firstProbeTimeoutMs
  } else {
    // Every attempt number except 1, including 0 or negatives, lands here, which is 3,000 ms by
    // default.
    retryProbeTimeoutMs
  }
}
