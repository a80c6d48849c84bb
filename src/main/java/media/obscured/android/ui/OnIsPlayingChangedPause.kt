/*
 * Records a "pause" checkpoint; PlayerEvents calls this after a requested pause.
 */
package media.obscured.android.ui

internal suspend fun AppViewModel.onIsPlayingChangedPause() {
    checkpointPlayback("pause")
}
