/*
 * Records a playback checkpoint tagged "close" through the controller's shared checkpoint routine.
 */
package media.obscured.android.quest

internal suspend fun QuestController.closeCheckpoint() {
    checkpointPlayback("close")
}
