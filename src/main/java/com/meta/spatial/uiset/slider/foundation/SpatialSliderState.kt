package com.meta.spatial.uiset.slider.foundation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * State of a [SpatialSlider]: the value within 0..1 and the measured sizes the track draws with.
 * A drag reports, through [onValueChange], the value at the finger: the distance from the track's
 * start over the track's width. [value] itself changes only when the slider's caller passes it.
 */
internal class SpatialSliderState(value: Float = 0f) {
  /** The slider's value; set from outside it is kept within 0..1. */
  var value: Float
    get() = valueState
    set(newValue) {
      valueState = newValue.coerceIn(0f, 1f)
    }

  private var valueState by mutableFloatStateOf(value.coerceIn(0f, 1f))

  /** Called with each new value a drag or tap produces. */
  var onValueChange: (Float) -> Unit = {}

  /** The value as a fraction of the track; the range is 0..1, so it is the value itself. */
  internal val coercedValueAsFraction: Float
    get() = value

  /** Height of the track in pixels, set when the slider is measured. */
  internal var trackHeight by mutableFloatStateOf(0f)

  /** Width of the thumb in pixels, set when the slider is measured. */
  internal var thumbWidth by mutableFloatStateOf(0f)

  /** Width of the whole track in pixels, set when the slider is measured. */
  internal var totalWidth by mutableFloatStateOf(0f)

  // Where the finger is along the track, in pixels; a drag adds its deltas here.
  private var rawOffset = 0f

  /** A drag or tap started at [x] pixels from the track's start. */
  internal fun onPress(x: Float) {
    rawOffset = x
    dispatch()
  }

  /** A drag moved by [delta] pixels along the track. */
  internal fun onDrag(delta: Float) {
    rawOffset += delta
    dispatch()
  }

  private fun dispatch() {
    if (totalWidth <= 0f) return
    val newValue = (rawOffset / totalWidth).coerceIn(0f, 1f)
    if (newValue != value) onValueChange(newValue)
  }
}
