/*
 * Synchronized generation counter: take a snapshot, bump it with invalidate, then isCurrent
 * reports whether no invalidation happened since that snapshot.
 */
package media.obscured.android.data

class PlaybackRecoveryGate {
    private var generation = 0L

    @Synchronized
    fun snapshot(): Long = generation

    @Synchronized
    fun invalidate(): Long {
        generation++
        return generation
    }

    @Synchronized
    fun isCurrent(snapshot: Long): Boolean = generation == snapshot
}
