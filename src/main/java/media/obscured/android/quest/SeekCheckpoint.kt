package media.obscured.android.quest

private suspend fun QuestController.seekCheckpoint() {
    // Uses checkpointPlayback's default sync setting, unlike the completion checkpoint.
    checkpointPlayback("seek")
}
