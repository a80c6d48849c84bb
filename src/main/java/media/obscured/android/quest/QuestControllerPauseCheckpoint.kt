/*
 * Records a playback checkpoint tagged "pause" through the controller's shared checkpoint routine.
 */
package media.obscured.android.quest

internal suspend fun QuestController.pauseCheckpoint() {
    checkpointPlayback("pause")
}
