/*
 * Holds retry delays in milliseconds; the default list is 0, 750 and 2,000.
 */
package media.obscured.android.data

data class ImageLoadRetryPolicy(
    val delaysMs: List<Long> = listOf(0L, 750L, 2_000L),
)
