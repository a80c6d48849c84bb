/*
 * Runs a Saved Moments change, then reloads the active media's markers, sessions and skip scenes
 * into state and clears the error. An expired login triggers session recovery, and other failures
 * set an error message.
 */
package media.obscured.android.quest

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update
import media.obscured.android.data.AuthenticationExpiredException

internal suspend fun QuestController.mutateMoments(block: suspend () -> Unit) {
    try {
        block()
        // With no active media, the change still stands but nothing is reloaded.
        val mediaId = activeMediaId() ?: return
        val moments = repository.savedMoments(mediaId)
        mutableState.update {
            it.copy(
                markers = moments.markers,
                savedSessions = moments.sessions,
                skipScenes = moments.skipScenes,
                error = ""
            )
        }
    } catch (_: AuthenticationExpiredException) {
        recoverTrustedSession()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the error.
        throw e
    } catch (_: Exception) {
        mutableState.update {
            it.copy(error = "That Saved Moments change could not be completed.")
        }
    }
}
