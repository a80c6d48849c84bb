package media.obscured.android.data

class BoundedLruIndex(private val maximumBytes: Long) {
    data class Entry(val key: String, val bytes: Long, val touchedAt: Long)

    /**
     * Ties on touchedAt break by key; every entry is returned if evicting all still cannot fit.
     */
    fun evictionOrder(entries: Collection<Entry>, incomingBytes: Long): List<Entry> {
        /**
         * Negative sizes count as zero.
         */
        var total = entries.sumOf { it.bytes.coerceAtLeast(0) } + incomingBytes.coerceAtLeast(0)
        if (total <= maximumBytes) return emptyList()
        // Oldest entries first; each evicted entry frees its size until the total fits.
        return entries.sortedWith(compareBy(Entry::touchedAt, Entry::key)).takeWhile { entry ->
            (total > maximumBytes).also { if (it) total -= entry.bytes.coerceAtLeast(0) }
        }
    }
}
