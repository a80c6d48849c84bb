/*
 * Records a seek checkpoint without syncing the library's cached item.
 */
package media.obscured.android.quest

internal suspend fun QuestController.seekCheckpoint() {
    checkpointPlayback("seek")
}
