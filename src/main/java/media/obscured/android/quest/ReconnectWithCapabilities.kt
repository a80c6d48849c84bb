package media.obscured.android.quest

private suspend fun QuestController.reconnectWithCapabilities() {
    // Capabilities are read at each call and passed straight to reconnectHeadset.
    repository.reconnectHeadset(getCapabilities())
}
