/*
 * Records a completed checkpoint and syncs the library's cached item at once.
 */
package media.obscured.android.quest

internal suspend fun QuestController.completePlaybackCheckpoint() {
    checkpointPlayback("completed", sync = true)
}
