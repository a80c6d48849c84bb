package media.obscured.android.quest

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.meta.spatial.uiset.button.BorderlessButton
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.theme.darkSpatialColorScheme

/**
 * The headset UI: one screen per [QuestScreen], the on-screen keyboard under it while a field is
 * being typed into, and the PIN lock over everything while quick resume is locked.
 *
 * @param showVideo the panel draws the video itself (the plain 2D panel); in the immersive scene
 *   the video has its own panel.
 * @param showExit the panel offers Exit (the plain 2D panel is the whole app).
 * @param onUiStable runs once, after the first frame is drawn.
 */
@Composable
internal fun QuestApp(
    controller: QuestController,
    showVideo: Boolean,
    showExit: Boolean,
    onUiStable: () -> Unit,
) {
    val state by controller.state.collectAsState()
    val keyboard = remember { QuestKeyboardState() }
    val latestOnUiStable by rememberUpdatedState(onUiStable)
    LaunchedEffect(Unit) {
        withFrameNanos { }
        latestOnUiStable()
    }
    SpatialTheme(darkSpatialColorScheme()) {
        MaterialTheme(colorScheme = darkColorScheme()) {
            CompositionLocalProvider(LocalContentColor provides SpatialTheme.colorScheme.primaryAlphaBackground) {
                val handler = remember(controller) { QuestAppGestureHandler(controller) }
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(SpatialTheme.colorScheme.panel)
                        .pointerInput(handler) { with(handler) { handleGestures() } },
                ) {
                    Column(Modifier.fillMaxSize()) {
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            when (state.screen) {
                                QuestScreen.DISCOVERY -> DiscoveryScreen(state, controller, keyboard, showExit)
                                QuestScreen.TRUST -> TrustScreen(state, controller)
                                QuestScreen.PAIRING -> PairingScreen(state, controller)
                                QuestScreen.PASSWORD -> PasswordScreen(state, controller, keyboard)
                                QuestScreen.LIBRARY -> LibraryScreen(state, controller, keyboard, showExit)
                                QuestScreen.IMAGE -> ImageScreen(state, controller)
                                QuestScreen.PLAYER -> PlayerScreen(state, controller, keyboard, showVideo)
                                QuestScreen.DIAGNOSTICS -> DiagnosticsScreen(state, controller)
                            }
                            if (state.quickResumeLocked) PinLockScreen(state, controller, keyboard)
                        }
                        // Under the screen, so the field being typed into stays in view.
                        if (keyboard.field != null) QuestKeyboard(keyboard)
                    }
                }
            }
        }
    }
}

/** A screen's title row: the title, then the screen's own actions, Diagnostics and (standalone) Exit. */
@Composable
internal fun QuestHeader(
    title: String,
    controller: QuestController,
    showExit: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, style = SpatialTheme.typography.headline3Strong, modifier = Modifier.weight(1f))
        actions()
        BorderlessButton(label = "Diagnostics", onClick = controller::openDiagnostics)
        if (showExit) BorderlessButton(label = "Exit", onClick = { (context as? Activity)?.finish() })
    }
}

/** The controller's progress message and its error, each only when set. */
@Composable
internal fun StatusLines(state: QuestUiState) {
    if (state.message.isNotBlank()) {
        Text(state.message, style = SpatialTheme.typography.body2, color = SpatialTheme.colorScheme.onPrimary)
    }
    if (state.error.isNotBlank()) {
        Text(state.error, style = SpatialTheme.typography.body1, color = SpatialTheme.colorScheme.negative)
    }
}

@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
}

internal val QuestMuted: Color @Composable get() = SpatialTheme.colorScheme.onPrimary
