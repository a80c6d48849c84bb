package media.obscured.android.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.PlaybackRecoveryView

// Resets the recovery view if the same playback is still active after a short delay.
internal suspend fun AppViewModel.clearRecoveryAfterDelay(active: ActivePlayback) {
    // The recovery view stays visible for 1.2 seconds before it is reset.
    delay(1200L)
    // The id check stops a newer playback's recovery state from being wiped.
    if (mutableState.value.activePlayback?.playbackId == active.playbackId) {
        mutableState.update { it.copy(playbackRecovery = PlaybackRecoveryView()) }
    }
}
