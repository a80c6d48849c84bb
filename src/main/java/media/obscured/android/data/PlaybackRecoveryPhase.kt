/*
 * Recovery phases; PlaybackRecoveryView treats BUFFERING and RECONNECTING as recovering and gates
 * retry options on FAILED.
 */
package media.obscured.android.data

enum class PlaybackRecoveryPhase {
    IDLE,
    BUFFERING,
    RECONNECTING,
    RESUMED,
    FAILED
}
