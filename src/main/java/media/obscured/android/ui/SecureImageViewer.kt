/*
 * Shows one image full-bleed on black, with pinch-zoom and pan, a title bar and controls for
 * moving between images and running a slideshow. The image, title, loading flag and error all come
 * from the caller, and navigation goes back out through callbacks. Zoom and pan state are keyed on
 * the bitmap, so each new image starts unzoomed. Full-screen, controls, slideshow and interval
 * state persist across image changes. Two timed effects run alongside the layout: one hides the
 * controls after 2.5 s without interaction in full screen, and the other calls onNext after the
 * chosen interval while the slideshow runs.
 */
package media.obscured.android.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun SecureImageViewer(
    bitmap: Bitmap?,
    title: String,
    busy: Boolean,
    error: String,
    hasMultipleImages: Boolean,
    onBack: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onFullscreenChange: (Boolean) -> Unit = {},
) {
    // remember(bitmap) throws this state away whenever a different Bitmap instance arrives,
    // resetting zoom to 1 and pan to 0.
    var scale by remember(bitmap) { mutableFloatStateOf(1f) }
    var offsetX by remember(bitmap) { mutableFloatStateOf(0f) }
    var offsetY by remember(bitmap) { mutableFloatStateOf(0f) }
    var fullScreen by remember { mutableStateOf(false) }
    var controlsVisible by remember { mutableStateOf(true) }
    var autoplay by remember { mutableStateOf(false) }
    var autoplaySeconds by remember { mutableIntStateOf(5) }
    // This counter only serves as a key of the hide-controls effect. Bumping it restarts the 2.5 s
    // countdown even when fullScreen and controlsVisible keep their values.
    var idleNonce by remember { mutableIntStateOf(0) }

    fun showControls() {
        controlsVisible = true
        idleNonce++
    }

    // Leaving full screen this way also stops the slideshow, and the Back handler below takes this
    // path.
    fun exitFullScreen() {
        fullScreen = false
        autoplay = false
    }

    BackHandler {
        if (fullScreen) {
            exitFullScreen()
        } else {
            onBack()
        }
    }
    // When the key changes, the old onDispose runs with the old captured value. Going true→false
    // therefore reports false twice, and going false→true reports only true. If the viewer leaves
    // composition while in full screen, the caller is still told false.
    DisposableEffect(fullScreen) {
        onFullscreenChange(fullScreen)
        onDispose {
            if (fullScreen) onFullscreenChange(false)
        }
    }
    // Any key change cancels the pending delay and starts a new one. A tap at 2.0 s bumps
    // idleNonce, so the controls now hide 2.5 s after the tap.
    LaunchedEffect(fullScreen, controlsVisible, idleNonce) {
        if (fullScreen && controlsVisible) {
            delay(2_500)
            controlsVisible = false
        }
    }
    // bitmap and title are keys, so each image delivered after onNext restarts the countdown for
    // the next advance. Because busy is also a key, loading cancels the timer, and it begins again
    // from zero once loading ends. At the default 5, onNext fires 5000 ms after the image appears.
    LaunchedEffect(autoplay, busy, bitmap, title, autoplaySeconds) {
        if (autoplay && !busy && bitmap != null && hasMultipleImages) {
            delay(autoplaySeconds * 1_000L)
            onNext()
        }
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        // The top bar is always shown outside full screen and, in full screen, only while
        // controlsVisible is true.
        if (!fullScreen || controlsVisible) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = onBack) { Text("Back") }
                Text(
                    if (title.isBlank()) "Private image" else title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                OutlinedButton(
                    onClick = {
                        scale = 1f
                        offsetX = 0f
                        offsetY = 0f
                    },
                    enabled = bitmap != null,
                ) { Text("Reset") }
            }
        }
        // weight(1f) gives the image area all height left over by the bars. clipToBounds keeps a
        // zoomed image from drawing over them.
        Box(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .pointerInput(fullScreen) {
                    // Taps only matter in full screen, where they reveal the controls and restart
                    // the hide timer.
                    detectTapGestures(
                        onTap = {
                            if (fullScreen) showControls()
                        },
                    )
                }
                .pointerInput(bitmap) {
                    // Scale is clamped to 1–6, so scale 5 pinched by 1.5 gives 6, not 7.5. Once
                    // scale is back at 1, the pan is zeroed so the image returns to centre. Pan
                    // adds raw pixel deltas regardless of scale.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(1f, 6f)
                        if (scale == 1f) {
                            offsetX = 0f
                            offsetY = 0f
                        } else {
                            offsetX += pan.x
                            offsetY += pan.y
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                // The graphicsLayer transform applies after the Fit layout, scaling the fitted
                // image about its centre and then shifting it by the offsets.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = title,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize().graphicsLayer(
                        scaleX = scale,
                        scaleY = scale,
                        translationX = offsetX,
                        translationY = offsetY,
                    ),
                )
            }
            // The spinner and error text share the centred Box, so they draw on top of any image.
            if (busy) CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            if (error.isNotBlank()) Text(error, modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error)
        }
        if (!fullScreen || controlsVisible) {
            Column(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // Both buttons also call showControls, so in full screen the controls stay up
                    // another 2.5 s after navigating.
                    OutlinedButton(onClick = { onPrevious(); showControls() }, enabled = hasMultipleImages && !busy, modifier = Modifier.padding(end = 8.dp)) { Text("Previous") }
                    Button(onClick = { onNext(); showControls() }, enabled = hasMultipleImages && !busy, modifier = Modifier.padding(end = 8.dp)) { Text("Next") }
                    // Entering full screen sets controlsVisible to false at once, and leaving sets
                    // it to true. The idleNonce bump restarts the hide timer.
                    OutlinedButton(
                        onClick = {
                            fullScreen = !fullScreen
                            controlsVisible = !fullScreen
                            idleNonce++
                        },
                    ) { Text(if (fullScreen) "Exit full screen" else "Full screen") }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // Starting forces full screen with the controls hidden. Pausing only clears
                    // autoplay and stays in full screen.
                    OutlinedButton(
                        onClick = {
                            if (!autoplay) {
                                fullScreen = true
                                controlsVisible = false
                            }
                            autoplay = !autoplay
                        },
                        enabled = hasMultipleImages && bitmap != null && !busy,
                        modifier = Modifier.padding(end = 8.dp),
                    ) { Text(if (autoplay) "Pause" else "Start slideshow") }
                    if (autoplay) OutlinedButton(onClick = { autoplay = false }, modifier = Modifier.padding(end = 8.dp)) { Text("Stop") }
                    // The interval cycles 3→5→10→15→3, and any other value falls to 3.
                    OutlinedButton(
                        onClick = {
                            autoplaySeconds = when (autoplaySeconds) {
                                3 -> 5
                                5 -> 10
                                10 -> 15
                                else -> 3
                            }
                            showControls()
                        },
                    ) { Text("${autoplaySeconds}s") }
                }
            }
        }
    }
}
