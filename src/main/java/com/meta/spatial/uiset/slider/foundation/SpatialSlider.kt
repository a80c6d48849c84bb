/*
 * Lays out a slider from a thumb and a track and turns horizontal presses and drags into values
 * through SpatialSliderState. Each recomposition copies the current value and callback into the
 * remembered state. The draggable modifier forwards the press position and drag deltas to that
 * state, while the layout writes the measured thumb width, track height and total width back into
 * it. The press handler reads the stored width, so input relies on the last measure.
 */
package com.meta.spatial.uiset.slider.foundation

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt

/**
 * A horizontal slider over 0..1 drawn with [SliderDefaults.Thumb] and [SliderDefaults.Track] in
 * the given [style]. [value] is shown as given; pressing or dragging along the track reports new
 * values through [onChanged], and [onValueChangeFinished] when the drag ends. [content] is drawn
 * inside the thumb. A disabled slider takes no input and draws at 35% opacity.
 */
@Composable
internal fun SpatialSlider(
    value: Float,
    onChanged: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onValueChangeFinished: () -> Unit = {},
    style: SliderStyle,
    content: (@Composable () -> Unit)? = null,
) {
  val interactionSource = remember { MutableInteractionSource() }
  // Created once with the first value; value and onValueChange are overwritten on every
  // recomposition below, so the state never acts on a stale value or callback.
  val state = remember { SpatialSliderState(value) }
  state.value = value
  state.onValueChange = onChanged
  // Lets onDragStopped call the latest callback without rebuilding the draggable modifier.
  val onFinished = rememberUpdatedState(onValueChangeFinished)
  val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
  // Deltas already arrive mirrored for right-to-left layouts because reverseDirection is set
  // below.
  val draggableState = rememberDraggableState { delta -> state.onDrag(delta) }

  // The measure block takes measurables[0] as the thumb and measurables[1] as the track, so the
  // children must stay in this order.
  Layout(
      content = {
        SliderDefaults.Thumb(
            interactionSource = interactionSource, style = style, content = content)
        SliderDefaults.Track(sliderState = state, style = style)
      },
      modifier =
          modifier
              .alpha(if (enabled) 1f else 0.35f)
              .draggable(
                  state = draggableState,
                  orientation = Orientation.Horizontal,
                  enabled = enabled,
                  interactionSource = interactionSource,
                  startDragImmediately = true,
                  onDragStarted = { offset ->
                    state.onPress(if (isRtl) state.totalWidth - offset.x else offset.x)
                  },
                  onDragStopped = { onFinished.value.invoke() },
                  reverseDirection = isRtl,
              ),
  ) { measurables, constraints ->
    val thumbPlaceable = measurables[0].measure(constraints.copy(minWidth = 0, minHeight = 0))
    // A bounded width is filled in full; otherwise the slider is at least as wide as its thumb.
    val width =
        if (constraints.hasBoundedWidth) constraints.maxWidth
        else maxOf(constraints.minWidth, thumbPlaceable.width)
    // The track is given exactly the slider's width, so its fill and the thumb's position share
    // one scale.
    val trackPlaceable =
        measurables[1].measure(constraints.copy(minWidth = width, maxWidth = width, minHeight = 0))
    val height = maxOf(thumbPlaceable.height, trackPlaceable.height, constraints.minHeight)

    // These values feed the state's handling of the next press and drag.
    state.thumbWidth = thumbPlaceable.width.toFloat()
    state.trackHeight = trackPlaceable.height.toFloat()
    state.totalWidth = width.toFloat()

    layout(width, height) {
      trackPlaceable.placeRelative(0, (height - trackPlaceable.height) / 2)
      // The thumb's centre sits where the track's fill ends, kept fully on the track.
      val half = thumbPlaceable.width / 2f
      // With a width of 200 and a thumb 20 wide, value 0 gives centre 10 and thumb x 0, value 0.5
      // gives x 90, and value 1 is held at centre 190, x 180. maxOf keeps the range valid when the
      // thumb is wider than the track.
      val centre = (width * state.coercedValueAsFraction).coerceIn(half, maxOf(half, width - half))
      thumbPlaceable.placeRelative(
          (centre - half).roundToInt(), (height - thumbPlaceable.height) / 2)
    }
  }
}
