/*
 * At the natural end, records the completed position, then ends the server session.
 */
package media.obscured.android.ui

internal suspend fun AppViewModel.onPlaybackCompleted() {
    checkpointPlayback("completed", markComplete = true)
    stopPlaybackInternal("natural_completion", sendServerCompletion = true)
}
