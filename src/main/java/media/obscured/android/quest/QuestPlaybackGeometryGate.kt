/*
 * Numbers each player so stale callbacks can be ignored. Sizes from the track apply only until a
 * rendered size is accepted for the current generation.
 */
package media.obscured.android.quest

class QuestPlaybackGeometryGate {
    private var generation = 0L
    private var renderedSizeSeen = false

    fun newPlayer(): Long {
        generation++
        renderedSizeSeen = false
        return generation
    }

    /**
     * Bumping the generation makes every earlier token fail isCurrent.
     */
    fun invalidate() {
        generation++
        renderedSizeSeen = false
    }

    fun isCurrent(candidate: Long): Boolean = candidate == generation

    fun acceptsTrack(candidate: Long): Boolean = isCurrent(candidate) && !renderedSizeSeen

    fun acceptsRendered(candidate: Long): Boolean {
        if (!isCurrent(candidate)) return false
        renderedSizeSeen = true
        return true
    }
}
