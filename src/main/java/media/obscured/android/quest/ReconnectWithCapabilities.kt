/*
 * Reconnects with the trusted credential, sending this device's decode capabilities.
 */
package media.obscured.android.quest

internal suspend fun QuestController.reconnectWithCapabilities() {
    repository.reconnectHeadset(getCapabilities())
}
