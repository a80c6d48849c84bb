/*
 * Retries a failed playback with backoff, publishing a RECONNECTING recovery view with the attempt
 * number and delay before each wait. After the wait it either keeps the current session once a
 * heartbeat succeeds or swaps in a recreated one, then restarts the player and heartbeat at the
 * saved position. The recovery generation is checked against playbackRecoveryGate after each wait
 * and network call, so a newer recovery takes over from this one. Failures are reclassified on
 * each attempt, and recovery ends on expired authentication, a failure that cannot reconnect, or
 * when the attempts run out.
 */
package media.obscured.android.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import media.obscured.android.data.ActivePlayback
import media.obscured.android.data.ApiException
import media.obscured.android.data.AuthenticationExpiredException
import media.obscured.android.data.PlaybackFailureCategory
import media.obscured.android.data.PlaybackRecoveryPhase
import media.obscured.android.data.PlaybackRecoveryView
import media.obscured.android.data.classifyPlaybackFailure
import media.obscured.android.data.playbackFailureCanReconnect
import media.obscured.android.data.playbackFailureSignal

internal suspend fun AppViewModel.runPlaybackRecovery(
    initialCategory: PlaybackFailureCategory,
    firstAttempt: Int,
    active: ActivePlayback,
    resumePosition: Long,
    recoveryGeneration: Long,
    linearOnly: Boolean,
    recoveryMessage: String,
) {
    // A new session replaces the old one; a recovery made stale meanwhile stops the session it
    // made and leaves the state to the newer one (the check after the network calls then returns).
    suspend fun recreateSession(playback: ActivePlayback): ActivePlayback =
        repository.recreatePlayback(playback.media).also {
            // A failure to stop the old session is ignored, so it cannot throw away the new
            // session that was already created.
            runCatching { repository.stopPlayback(playback.playbackId) }
            if (playbackRecoveryGate.isCurrent(recoveryGeneration)) {
                mutableState.update { current -> current.copy(activePlayback = it) }
            } else {
                runCatching { repository.stopPlayback(it.playbackId) }
            }
        }

    var category = initialCategory
    // If firstAttempt is above maximumAttempts, the range is empty and control goes straight to
    // the final failure; a null delay also ends retrying early.
    for (retryNumber in firstAttempt..playbackRetryPolicy.maximumAttempts) {
        val delayMs = playbackRetryPolicy.delayFor(retryNumber) ?: break
        mutableState.update {
            it.copy(
                playbackPositionMs = resumePosition,
                playbackRecovery = PlaybackRecoveryView(
                    PlaybackRecoveryPhase.RECONNECTING,
                    category,
                    retryNumber,
                    playbackRetryPolicy.maximumAttempts,
                    delayMs,
                    recoveryMessage,
                ),
            )
        }
        diagnosticsStore.markReconnectStart(active.media.id, active.playbackId, resumePosition, retryNumber, delayMs)
        if (delayMs > 0) delay(delayMs)
        // A newer recovery may have begun during the wait; this one then leaves the state alone.
        if (!playbackRecoveryGate.isCurrent(recoveryGeneration)) return
        try {
            val playback = mutableState.value.activePlayback ?: return
            // Expired sessions and linearOnly playback always get a new session without first
            // probing with a heartbeat.
            var recreatePlayback = category == PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED || linearOnly
            val recovered = if (recreatePlayback) {
                recreateSession(playback)
            } else {
                try {
                    repository.heartbeat(playback.playbackId)
                    playback
                } catch (exception: ApiException) {
                    // Only a 404 or this error code leads to a new session; any other API error
                    // goes to the general handler below and is classified there.
                    if (exception.status != 404 && exception.code != "playback_session_expired") throw exception
                    // The server no longer knows this playback session, so a new one is created.
                    recreatePlayback = true
                    recreateSession(playback)
                }
            }
            // The heartbeat or recreate call may have taken long enough for a newer recovery to
            // start.
            if (!playbackRecoveryGate.isCurrent(recoveryGeneration)) return
            startPlayer(recovered, resumePosition, autoplay = true)
            startHeartbeat(recovered)
            diagnosticsStore.record(
                "Playback",
                "ReconnectPrepared",
                mapOf(
                    "mediaId" to recovered.media.id,
                    "playbackId" to recovered.playbackId,
                    "positionMs" to resumePosition,
                    "retryNumber" to retryNumber,
                    "playbackSessionRecreated" to recreatePlayback,
                    "authenticatedSessionRetained" to true,
                ),
            )
            return
        } catch (exception: AuthenticationExpiredException) {
            authenticationExpiredDuringPlayback()
            return
        } catch (exception: Exception) {
            category = classifyPlaybackFailure(playbackFailureSignal(exception))
            if (playbackFailureCanReconnect(category).not()) {
                playbackRecoveryGate.invalidate()
                finishPlaybackFailure(category)
                return
            }
            // Reconnectable failures other than session expiry show as SERVER_UNAVAILABLE on the
            // next attempt, while session expiry is kept so that the next attempt recreates the
            // session directly.
            if (category != PlaybackFailureCategory.PLAYBACK_SESSION_EXPIRED) {
                category = PlaybackFailureCategory.SERVER_UNAVAILABLE
            }
        }
    }
    // Attempts are exhausted, so the gate is invalidated and the last classified category is
    // reported.
    playbackRecoveryGate.invalidate()
    finishPlaybackFailure(category)
}
