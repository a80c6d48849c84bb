/*
 * Plays the active video. The view model draws into a SurfaceView whose surface it receives
 * through attachSurface when the surface is created. That surface is cleared again when it is
 * destroyed or the view is released. Subtitle text is overlaid at the bottom of the video. The
 * transport controls are disabled while recovery restricts them or while there is no active
 * playback. RecoveryPanel reports reconnect attempts and failure actions. state.fullScreen drives
 * both the activity's immersive mode and whether the title row and subtitle choices are hidden.
 */
package media.obscured.android.ui

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import media.obscured.android.MainActivity
import media.obscured.android.data.PlaybackRecoveryPhase

/** The video on a SurfaceView with its subtitles, the controls, the subtitle choice and the recovery messages. */
@Composable
internal fun PlayerScreen(state: AppUiState, viewModel: AppViewModel, activity: MainActivity) {
    // Each change of fullScreen applies it; leaving the screen (or the change itself) restores the window.
    DisposableEffect(state.fullScreen) {
        if (state.fullScreen) activity.setFullScreenImmersive(true)
        PlayerScreenDispose(state, activity)
    }
    // Null when there is no active playback. The title is then empty and the video box falls back
    // to 16:9.
    val media = state.activePlayback?.media
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        if (!state.fullScreen) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Back here stops playback directly instead of going through navigateBack.
                OutlinedButton(onClick = viewModel::stopPlayback) { Text("Back") }
                Text(media?.name.orEmpty(), color = Color.White, modifier = Modifier.weight(1f), maxLines = 1)
            }
        }
        // weight(1f) gives the video all the height left after the top row, the recovery panel and
        // the controls.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            AndroidView(
                factory = { context ->
                    SurfaceView(context).apply {
                        holder.addCallback(object : SurfaceHolder.Callback {
                            // The player gets a surface only once it exists, and nothing is drawn
                            // before surfaceCreated.
                            override fun surfaceCreated(holder: SurfaceHolder) = viewModel.attachSurface(holder.surface)
                            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                            // Both surfaceDestroyed and onRelease pass null, so the player stops
                            // drawing into a surface that is gone. When both fire, the second call
                            // only repeats the null.
                            override fun surfaceDestroyed(holder: SurfaceHolder) = viewModel.attachSurface(null)
                        })
                    }
                },
                onRelease = { viewModel.attachSurface(null) },
                modifier = Modifier.fillMaxWidth().aspectRatio(
                    media?.takeIf { it.width > 0 && it.height > 0 }?.let { it.width.toFloat() / it.height } ?: (16f / 9f),
                ),
            )
            if (state.subtitleText.isNotBlank()) {
                // The modifier order makes an outer 16dp margin, then a 60% black box, then 6dp of
                // inner padding around the text.
                Text(
                    state.subtitleText,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp).background(Color.Black.copy(alpha = 0.6f)).padding(6.dp),
                )
            }
            // The spinner shows while a request is busy or while a reconnect is in progress.
            if (state.busy || state.playbackRecovery.recovering) CircularProgressIndicator()
        }
        RecoveryPanel(state, viewModel)
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The same flag disables seeking and play/pause. Each seek moves by 10_000 ms in one
            // direction.
            val restricted = state.playbackRecovery.controlsRestricted || state.activePlayback == null
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { viewModel.seekBy(-10_000L) }, enabled = !restricted) { Text("−10 s") }
                Button(onClick = viewModel::togglePlayPause, enabled = !restricted) { Text(if (state.playing) "Pause" else "Play") }
                OutlinedButton(onClick = { viewModel.seekBy(10_000L) }, enabled = !restricted) { Text("+10 s") }
                // For example, 65_000 and 3_725_000 ms give "1:05 / 1:02:05".
                Text("${formatTime(state.playbackPositionMs)} / ${formatTime(state.playbackDurationMs)}", color = Color.White)
            }
            if (!state.fullScreen) {
                // An empty list when nothing is playing, which leaves only the Off and Auto
                // choices.
                val tracks = state.activePlayback?.subtitles.orEmpty()
                Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Subtitles", color = Color.White)
                    SubtitleChoice("Off", "off", state, viewModel)
                    SubtitleChoice("Auto", "auto", state, viewModel)
                    // Each track's metadata id is the choice value that is compared with
                    // state.subtitleChoice.
                    tracks.forEach { SubtitleChoice(it.metadata.label, it.metadata.id, state, viewModel) }
                }
            }
            // Only flips the state. The DisposableEffect above then applies the change to the
            // window.
            OutlinedButton(onClick = { viewModel.setFullScreen(!state.fullScreen) }) {
                Text(if (state.fullScreen) "Exit full screen" else "Full screen")
            }
        }
    }
}

@Composable
private fun SubtitleChoice(label: String, choice: String, state: AppUiState, viewModel: AppViewModel) {
    // The filled Button marks the current choice. Tapping it calls chooseSubtitle again with the
    // same value.
    if (state.subtitleChoice == choice) {
        Button(onClick = { viewModel.chooseSubtitle(choice) }) { Text(label) }
    } else {
        OutlinedButton(onClick = { viewModel.chooseSubtitle(choice) }) { Text(label) }
    }
}

/** Reconnecting (with its attempt), resumed, or failed with the retry and restart the failure allows. */
@Composable
private fun RecoveryPanel(state: AppUiState, viewModel: AppViewModel) {
    val recovery = state.playbackRecovery
    // The panel is skipped entirely when no recovery is under way and there is no error.
    if (recovery.phase == PlaybackRecoveryPhase.IDLE && state.error.isBlank()) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        when (recovery.phase) {
            // Buffering and reconnecting show the same line, for example "attempt 2 of 3".
            PlaybackRecoveryPhase.BUFFERING, PlaybackRecoveryPhase.RECONNECTING -> Text(
                "${recovery.message} Reconnecting (attempt ${recovery.attempt} of ${recovery.maximumAttempts})…",
                color = Color.White,
            )
            PlaybackRecoveryPhase.RESUMED -> Text(recovery.message, color = Color.White)
            PlaybackRecoveryPhase.FAILED -> {
                Text(recovery.message, color = MaterialTheme.colorScheme.error)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each action depends on its own flag, so a failure may offer both, one, or
                    // neither.
                    if (recovery.retryAllowed) Button(onClick = viewModel::retryPlayback) { Text("Retry") }
                    if (recovery.restartFromBeginningAllowed) OutlinedButton(onClick = viewModel::restartFromBeginning) { Text("Restart from beginning") }
                }
            }
            // This phase is reached only when an error is set, and then only the error line below
            // appears.
            PlaybackRecoveryPhase.IDLE -> Unit
        }
        // The error is drawn under any phase text and stays visible in full screen.
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error)
    }
}
