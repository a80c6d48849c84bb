/*
 * Immutable state: optional A and B millisecond positions, a repeat flag and a mode that defaults
 * to ORIGINAL.
 */
package media.obscured.android.data

data class PlaybackMomentState(
    val aPositionMs: Long? = null,
    val bPositionMs: Long? = null,
    val repeatEnabled: Boolean = false,
    val mode: PlaybackMode = PlaybackMode.ORIGINAL
)
