/*
 * Synchronized countdown of permits, where each consume call spends one until none remain.
 */
package media.obscured.android.data

class PostCastRequestGate {
    private var pending = 0

    @Synchronized
    fun mark(count: Int = 1) {
        // Replaces the count rather than adding to it, clamped so mark(0) gives 1 and mark(50)
        // gives 12.
        pending = count.coerceIn(1, 12)
    }

    @Synchronized
    fun consume(): Boolean {
        val consumed = pending > 0
        if (consumed) pending--
        return consumed
    }

    @Synchronized
    fun clear() {
        pending = 0
    }
}
