/*
 * Lays out the playback screen in one of two forms chosen by showVideo. On the flat panel, a black
 * video area with overlaid subtitles sits above controls that appear while controlsVisible is set.
 * In the scene, the panel holds only the controls, always shown, and reports their height to the
 * controller. The controls read the active playback, recovery and saved-moment state from
 * QuestUiState and send every action to QuestController. The video surface is handed to the
 * controller when its Android surface is created, and cleared when the surface is destroyed or the
 * composable leaves.
 */
package media.obscured.android.quest

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.meta.spatial.uiset.button.BorderlessButton
import com.meta.spatial.uiset.button.DestructiveButton
import com.meta.spatial.uiset.button.PrimaryButton
import com.meta.spatial.uiset.button.SecondaryButton
import com.meta.spatial.uiset.slider.SpatialSliderMedium
import com.meta.spatial.uiset.theme.SpatialTheme
import media.obscured.android.data.PlaybackMode
import media.obscured.android.data.PlaybackRecoveryPhase
import media.obscured.android.ui.formatTime

/**
 * The video (drawn here on the plain 2D panel), its controls
 * while they are shown, subtitles, recovery and the saved moments.
 *
 * @param showVideo the panel draws the video; in the scene the video has its own panel and this
 *   panel holds only the controls.
 */
@Composable
internal fun PlayerScreen(
    state: QuestUiState,
    controller: QuestController,
    keyboard: QuestKeyboardState,
    showVideo: Boolean,
) {
    // Subtitle text comes from a separate controller flow rather than from QuestUiState, and each
    // new value recomposes the screen.
    val subtitle by controller.subtitleText.collectAsState()
    Column(Modifier.fillMaxSize()) {
        if (showVideo) {
            // The video takes whatever height the controls leave over. Subtitles sit at the bottom
            // centre on a translucent black strip.
            Box(Modifier.weight(1f).fillMaxWidth().background(Color.Black), contentAlignment = Alignment.BottomCenter) {
                VideoSurface(controller)
                if (subtitle.isNotBlank()) {
                    Text(
                        subtitle,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        style = SpatialTheme.typography.body1,
                        modifier = Modifier.background(Color.Black.copy(alpha = 0.6f)).padding(8.dp),
                    )
                }
            }
        }
        // In the scene there is no video to uncover, so the controls show regardless of
        // controlsVisible.
        if (state.controlsVisible || !showVideo) {
            val density = LocalDensity.current
            // Over the video, the controls are capped at 420 dp and scroll beyond that; in the
            // scene they fill the panel and scroll within it. The reported height is pixels
            // divided by density, giving dp, so 840 px at density 2 reports 420.
            Column(
                Modifier
                    .fillMaxWidth()
                    .then(if (showVideo) Modifier.heightIn(max = 420.dp) else Modifier.weight(1f))
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
                    .then(
                        if (showVideo) {
                            Modifier
                        } else {
                            // The scene sizes the control panel to what the controls need.
                            Modifier.onSizeChanged { controller.reportControlContentHeight(it.height / density.density) }
                        },
                    ),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                PlayerControls(state, controller, keyboard, showVideo, subtitle)
            }
        }
    }
}

/** Attaches the panel's own surface to the player while the player screen is shown. */
@Composable
private fun VideoSurface(controller: QuestController) {
    // The controller's surface is also cleared when this composable leaves composition, in
    // addition to the surfaceDestroyed callback below.
    DisposableEffect(controller) { onDispose { controller.attachSurface(null) } }
    AndroidView(
        factory = { context ->
            SurfaceView(context).apply {
                // The controller holds the surface only while it exists. Creation attaches it,
                // destruction clears it, and size changes need no action.
                holder.addCallback(
                    object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) = controller.attachSurface(holder.surface)

                        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

                        override fun surfaceDestroyed(holder: SurfaceHolder) = controller.attachSurface(null)
                    },
                )
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Builds the control stack from the active playback: title and Stop, status and recovery, the seek
 * slider, transport buttons, subtitle choices, and the toggles for saved moments and scene
 * settings.
 */
@Composable
private fun PlayerControls(
    state: QuestUiState,
    controller: QuestController,
    keyboard: QuestKeyboardState,
    showVideo: Boolean,
    subtitle: String,
) {
    // playback and media are null when nothing is playing; then the title is empty and Play stays
    // disabled.
    val playback = state.activePlayback
    val media = playback?.media
    val recovery = state.playbackRecovery
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A blank title falls back to the media's name.
        Text(
            media?.let { it.title.ifBlank { it.name } }.orEmpty(),
            style = SpatialTheme.typography.headline3Strong,
            modifier = Modifier.weight(1f),
        )
        BorderlessButton(label = "Diagnostics", onClick = controller::openDiagnostics)
        DestructiveButton(label = "Stop", onClick = controller::stopPlayback)
    }
    StatusLines(state)
    // Loading shows only outside recovery; during recovery the recovery message takes its place.
    if (state.busy && recovery.phase == PlaybackRecoveryPhase.IDLE) Text("Loading…", style = SpatialTheme.typography.body1)
    if (recovery.phase != PlaybackRecoveryPhase.IDLE) {
        Text(recovery.message, style = SpatialTheme.typography.body1, color = SpatialTheme.colorScheme.negative)
        if (recovery.recovering) {
            Text("Reconnecting, attempt ${recovery.attempt} of ${recovery.maximumAttempts}…", style = SpatialTheme.typography.body2, color = QuestMuted)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each recovery action appears only when the recovery state allows it, so this row may
            // be empty.
            if (recovery.retryAllowed) PrimaryButton(label = "Retry", onClick = controller::retryPlayback)
            if (recovery.restartFromBeginningAllowed) SecondaryButton(label = "Restart from the beginning", onClick = controller::restartFromBeginning)
        }
    }
    // In the scene the video has no overlay, so the current subtitle line is shown here among the
    // controls.
    if (!showVideo && subtitle.isNotBlank()) Text(subtitle, style = SpatialTheme.typography.body1)

    val durationMs = state.durationMs
    // dragging holds the thumb position during a drag, so position updates from playback don't
    // pull the thumb back. Null means no drag is in progress.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // The fraction is clamped to 0..1 and is 0 for a zero or unknown duration, which avoids
    // dividing by zero.
    val fraction = if (durationMs > 0L) (state.positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    // Seeking needs a seekable stream, a positive duration and recovery not restricting the
    // controls. The slider and both skip buttons share this flag.
    val seekable = playback?.seekable == true && durationMs > 0L && !recovery.controlsRestricted
    SpatialSliderMedium(
        onChanged = { dragging = it },
        modifier = Modifier.fillMaxWidth(),
        value = dragging ?: fraction,
        onValueChangeFinished = {
            dragging?.let { controller.seekTo((it * durationMs).toLong()) }
            dragging = null
        },
        enabled = seekable,
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PrimaryButton(
            label = if (state.playing) "Pause" else "Play",
            onClick = controller::togglePlayPause,
            enabled = playback != null && !recovery.controlsRestricted,
        )
        // The skip buttons pass a relative offset in milliseconds, negative for going back.
        SecondaryButton(label = "Back 10 s", onClick = { controller.seekBy(-10_000L) }, enabled = seekable)
        SecondaryButton(label = "Forward 10 s", onClick = { controller.seekBy(10_000L) }, enabled = seekable)
        Text("${formatTime(state.positionMs)} / ${formatTime(durationMs)}", style = SpatialTheme.typography.body1)
    }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Subtitles", style = SpatialTheme.typography.body1Strong)
        // With captions off, the Off button is selected whatever subtitleChoice holds. A choice is
        // "off", "auto" or a track id.
        val choice = if (state.captionsEnabled) state.subtitleChoice else "off"
        BorderlessButton(label = "Off", onClick = { controller.chooseSubtitle("off") }, selected = choice == "off")
        BorderlessButton(label = "Auto", onClick = { controller.chooseSubtitle("auto") }, selected = choice == "auto")
        for (track in playback?.subtitles.orEmpty()) {
            // A track is labelled by its label, else its language, else its id, and it is always
            // chosen by id.
            BorderlessButton(
                label = track.metadata.label.ifBlank { track.metadata.language.ifBlank { track.metadata.id } },
                onClick = { controller.chooseSubtitle(track.metadata.id) },
                selected = choice == track.metadata.id,
            )
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BorderlessButton(
            label = "Saved moments",
            onClick = { controller.setSavedMomentsExpanded(!state.savedMomentsExpanded) },
            selected = state.savedMomentsExpanded,
        )
        // The Screen toggle exists only in the scene. It reuses settingsVisible, the same flag the
        // library screen uses for its settings card.
        if (!showVideo) {
            BorderlessButton(
                label = "Screen",
                onClick = { controller.setSettingsVisible(!state.settingsVisible) },
                selected = state.settingsVisible,
            )
        }
    }
    if (!showVideo && state.settingsVisible) SceneSettings(state, controller)
    if (state.savedMomentsExpanded) SavedMoments(state, controller, keyboard)
}

/** In the scene: the 3D presentation, theatre mode and the screen's reset size. */
@Composable
private fun SceneSettings(state: QuestUiState, controller: QuestController) {
    // The 3D format line shows only when a presentation is available. The projection, stereo and
    // eye order names are each lowercased and joined by dots.
    if (state.presentationAvailable) {
        val presentation = state.presentation
        Text(
            "3D format: ${presentation.projection.name.lowercase()} · ${presentation.stereo.name.lowercase()} · ${presentation.eyeOrder.name.lowercase()}",
            style = SpatialTheme.typography.body1,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryButton(label = "Next 3D format", onClick = controller::cyclePresentation)
            SecondaryButton(label = "Save 3D format", onClick = controller::savePresentation)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BorderlessButton(label = "Theatre mode", onClick = { controller.setTheatreMode(!state.theatreMode) }, selected = state.theatreMode)
        // Reset size is disabled while the presentation is immersive.
        SecondaryButton(label = "Reset size", onClick = controller::resetScreenSize, enabled = !state.presentation.isImmersive)
    }
}

/** Markers, A-B repeat and saved sessions, skip scenes; [name] names what is added or renamed. */
@Composable
private fun SavedMoments(state: QuestUiState, controller: QuestController, keyboard: QuestKeyboardState) {
    // One name field serves every add and rename below. Renaming a marker, session or scene takes
    // whatever is typed here, even when it is blank.
    var name by remember { mutableStateOf("") }
    val moments = state.playbackMoments
    QuestTextField(value = name, onValueChange = { name = it }, label = "Name", keyboard = keyboard, modifier = Modifier.fillMaxWidth())

    Text("Markers", style = SpatialTheme.typography.body1Strong)
    SecondaryButton(label = "Add marker", onClick = { controller.addMarker(name) })
    for (marker in state.markers) {
        // Blank names show as "Marker"; Go to seeks to the marker's stored position.
        MomentRow("${marker.name.ifBlank { "Marker" }} · ${formatTime(marker.positionMs)}") {
            BorderlessButton(label = "Go to", onClick = { controller.seekTo(marker.positionMs) })
            BorderlessButton(label = "Rename marker", onClick = { controller.renameMarker(marker.id, name) })
            BorderlessButton(label = "Delete marker", onClick = { controller.deleteMarker(marker.id) })
        }
    }

    Text("A-B repeat", style = SpatialTheme.typography.body1Strong)
    // Each repeat bound shows its time, or "not set" while it is null.
    Text(
        "A ${moments.aPositionMs?.let(::formatTime) ?: "not set"} · B ${moments.bPositionMs?.let(::formatTime) ?: "not set"}",
        style = SpatialTheme.typography.body2,
        color = QuestMuted,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SecondaryButton(label = "Set A", onClick = controller::setRepeatStart)
        SecondaryButton(label = "Set B", onClick = controller::setRepeatEnd)
        BorderlessButton(label = "Repeat A-B", onClick = { controller.setRepeatEnabled(!moments.repeatEnabled) }, selected = moments.repeatEnabled)
        BorderlessButton(label = "Clear A-B", onClick = controller::clearRepeat)
    }

    Text("Saved sessions", style = SpatialTheme.typography.body1Strong)
    SecondaryButton(label = "Save session", onClick = { controller.savePlaybackSession(name) })
    for (session in state.savedSessions) {
        MomentRow("${session.name.ifBlank { "Session" }} · ${formatTime(session.positionMs)}") {
            BorderlessButton(label = "Apply", onClick = { controller.applyPlaybackSession(session) })
            BorderlessButton(label = "Rename session", onClick = { controller.renamePlaybackSession(session.id, name) })
            BorderlessButton(label = "Delete session", onClick = { controller.deletePlaybackSession(session.id) })
        }
    }

    Text("Skip scenes", style = SpatialTheme.typography.body1Strong)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BorderlessButton(label = "Play everything", onClick = { controller.setPlaybackMode(PlaybackMode.ORIGINAL) }, selected = moments.mode == PlaybackMode.ORIGINAL)
        BorderlessButton(label = "Skip the scenes", onClick = { controller.setPlaybackMode(PlaybackMode.CUSTOM) }, selected = moments.mode == PlaybackMode.CUSTOM)
    }
    // A skip scene is made in two steps. Start records a pending start in the state, and while
    // that is non-null the row offers End, which names the scene from the shared field, or Cancel.
    val pendingStart = state.pendingSkipStartMs
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (pendingStart == null) {
            SecondaryButton(label = "Start skip scene", onClick = controller::startSkipScene)
        } else {
            Text("From ${formatTime(pendingStart)}", style = SpatialTheme.typography.body2)
            SecondaryButton(label = "End skip scene", onClick = { controller.endSkipScene(name) })
            BorderlessButton(label = "Cancel", onClick = controller::cancelSkipScene)
        }
    }
    for (scene in state.skipScenes) {
        MomentRow("${scene.name.ifBlank { "Scene" }} · ${formatTime(scene.startMs)}-${formatTime(scene.endMs)}") {
            // The label names the scene's current state, not the action; the click sends the
            // opposite of its enabled flag.
            BorderlessButton(label = if (scene.enabled) "Skipped" else "Not skipped", onClick = { controller.updateSkipScene(scene, enabled = !scene.enabled) }, selected = scene.enabled)
            BorderlessButton(label = "Rename scene", onClick = { controller.updateSkipScene(scene, name = name) })
            BorderlessButton(label = "Delete scene", onClick = { controller.deleteSkipScene(scene.id) })
        }
    }
}

/**
 * Gives a moment's text the remaining width and puts its action buttons at the end of the row.
 */
@Composable
private fun MomentRow(text: String, actions: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(text, style = SpatialTheme.typography.body1, modifier = Modifier.weight(1f))
        actions()
    }
}
