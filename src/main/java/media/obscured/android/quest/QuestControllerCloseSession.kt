/*
 * Tears down a session: stops the given playback if there is one, logs out, then disconnects.
 */
package media.obscured.android.quest

import media.obscured.android.data.ActivePlayback

internal suspend fun QuestController.closeSession(playback: ActivePlayback?) {
    if (playback != null) {
        runCatching { repository.stopPlayback(playback.playbackId) }
    }
    // A failed stop or logout is swallowed, so the immediate disconnect always runs.
    runCatching { repository.logout() }
    repository.disconnectImmediately()
}
