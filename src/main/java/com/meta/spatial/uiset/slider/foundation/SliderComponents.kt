/*
 * Private enum naming the two slider parts, thumb and track.
 */
package com.meta.spatial.uiset.slider.foundation

private enum class SliderComponents {
  THUMB,
  TRACK,
}
