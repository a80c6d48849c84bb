/*
 * Holds one moment of playback state that QuestCrashEvidence turns into a sanitized header, with
 * defaults for fields a caller may omit.
 */
package media.obscured.android.quest

data class QuestCrashContext(
    val clientVersion: String,
    val buildCommit: String,
    val serverIdentity: String = "",
    val mediaId: String = "",
    val playerState: String = "",
    val positionMs: Long = 0,
    val aspectRatio: Float = 16f / 9f,
    val screenLongEdgeMeters: Float = 3.2f,
    val repeatEnabled: Boolean = false,
    val repeatA: Long? = null,
    val repeatB: Long? = null,
)
