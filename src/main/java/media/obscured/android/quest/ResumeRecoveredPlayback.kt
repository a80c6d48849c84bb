/*
 * After a recovered player becomes ready, waits 1.5 s and then clears the resumed notice and
 * restarts the controls' hide timer, but only if the same session is still active and the view
 * still shows RESUMED.
 */
package media.obscured.android.quest

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.PlaybackRecoveryPhase
import media.obscured.android.data.PlaybackRecoveryView

internal suspend fun QuestController.resumeRecoveredPlayback(playback: ActivePlayback) {
    delay(1_500)
    if (mutableState.value.activePlayback?.playbackId == playback.playbackId &&
        mutableState.value.playbackRecovery.phase == PlaybackRecoveryPhase.RESUMED
    ) {
        mutableState.update { it.copy(playbackRecovery = PlaybackRecoveryView(), message = "") }
        scheduleControlsHide()
    }
}
