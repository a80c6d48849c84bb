/*
 * Supplies the color defaults and drawing routines for a slider's thumb and track in Compose.
 * colors() turns the current SpatialTheme color scheme into a SliderColors, and both Thumb and
 * Track get their fills from it. Thumb stacks a circular base, an overlay that reacts to
 * interactions, and optional icon content. Track draws two rounded path segments on a Canvas,
 * split at the slider state's current fraction. The drawing helpers share one Path, which is
 * filled and then rewound on each draw.
 */
package com.meta.spatial.uiset.slider.foundation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import com.meta.spatial.uiset.theme.SpatialColorScheme
import com.meta.spatial.uiset.theme.SpatialTheme
import com.meta.spatial.uiset.util.extension.inverted

/**
 * Internal composables and drawing logic for the Slider components.
 *
 * Contains the default implementations for the thumb and track of a slider,
 * as well as the logic for resolving colors based on the current [SpatialTheme].
 */
internal object SliderDefaults {
  /**
   * Reads SpatialTheme.colorScheme during composition, so a theme change produces new colors on
   * the next recomposition.
   */
  @Composable
  fun colors(): SliderColors {
    return getDefaultSliderColors(SpatialTheme.colorScheme)
  }

  /**
   * Creates a [SliderColors] instance.
   */
  @Composable
  fun colors(
      primaryOpaqueColor: Color = Color.Unspecified,
      primaryColor: Color = Color.Unspecified,
      secondaryColor: Color = Color.Unspecified,
  ): SliderColors =
      SliderColors(
          primaryOpaqueColor,
          primaryColor,
          secondaryColor,
      )

  /**
   * Maps theme roles to slider roles: primaryOpaqueButton to the icon, primaryButton to the active
   * track and secondaryButton to the inactive track.
   */
  private fun getDefaultSliderColors(colorScheme: SpatialColorScheme) =
      SliderColors(
          iconColor = colorScheme.primaryOpaqueButton,
          activeTrackColor = colorScheme.primaryButton,
          inactiveTrackColor = colorScheme.secondaryButton,
      )

  @Composable
  internal fun Thumb(
      interactionSource: MutableInteractionSource,
      modifier: Modifier = Modifier,
      style: SliderStyle,
      content: (@Composable () -> Unit)? = null,
  ) {
    // Each collectIs*AsState call subscribes to the shared interaction source, so interactions
    // emitted by the hoverable and clickable modifiers below recompose the overlay color.
    val isPressed by interactionSource.collectIsPressedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isDragged by interactionSource.collectIsDraggedAsState()
    // Remembered so clickable gets the same lambda instance across recompositions; the click does
    // nothing itself and is there so the modifier emits press and focus interactions.
    val noopOnClick = remember { {} }

    // The thumb is sized to style.trackHeight() and filled with the active track color, making it
    // a circle as tall as the track.
    Box(
        modifier =
            modifier
                .size(style.trackHeight())
                .hoverable(interactionSource = interactionSource)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null, // No clickable graphic for the thumb.  Look at touch
                    // indicator instead
                    onClick = noopOnClick,
                )
                .background(
                    color = colors().trackColor(true),
                    shape = CircleShape,
                ),
        contentAlignment = Alignment.Center,
    ) {
      // Press or drag takes precedence over hover or focus, so a thumb that is both hovered and
      // dragged gets the 0.2f variant rather than 0.1f.
      val touchIndicator =
          when {
            isPressed || isDragged -> inverted(colors().trackColor(true), 0.2f)
            isHovered || isFocused -> inverted(colors().trackColor(true), 0.1f)
            else -> Color.Transparent
          }
      // Declared after the base box and centered by contentAlignment, so the indicator draws on
      // top of the thumb fill.
      Box(
          modifier =
              Modifier.size(style.touchIndicatorSize())
                  .background(color = touchIndicator, shape = CircleShape))

      content?.let {
        Box(
            modifier = Modifier.size(style.iconSize()),
            contentAlignment = Alignment.Center,
        ) {
          // Icons that read LocalContentColor pick up the icon color without being tinted
          // explicitly.
          CompositionLocalProvider(LocalContentColor provides colors().iconColor()) { it.invoke() }
        }
      }
    }
  }

  @Composable
  internal fun Track(
      sliderState: SpatialSliderState,
      modifier: Modifier = Modifier,
      style: SliderStyle,
  ) {
    val colors = colors()
    val inactiveTrackColor = colors.trackColor(active = false)
    val activeTrackColor = colors.trackColor(active = true)
    // In right-to-left layouts the canvas is rotated 180 degrees, so the active segment, drawn
    // from x = 0, appears on the right.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Rebuilt only when the state object or either color changes; the fraction and sizes are read
    // inside the lambda at draw time.
    val onDraw: DrawScope.() -> Unit =
        remember(sliderState, inactiveTrackColor, activeTrackColor) {
          {
            drawTrack(
                activeRangeStart = 0f,
                activeRangeEnd = sliderState.coercedValueAsFraction,
                inactiveTrackColor = inactiveTrackColor,
                activeTrackColor = activeTrackColor,
                height = sliderState.trackHeight.toDp(),
                thumbSize = sliderState.thumbWidth.toDp(),
            )
          }
        }
    Canvas(
        modifier =
            modifier.fillMaxWidth().height(style.trackHeight()).rotate(if (isRtl) 180f else 0f),
        onDraw = onDraw,
    )
  }

  /**
   * Shared by every draw call; drawTrackPath rewinds it after each fill so segments never
   * accumulate in it.
   */
  private val trackPath: Path = Path()

  private fun DrawScope.drawTrack(
      activeRangeStart: Float,
      activeRangeEnd: Float,
      inactiveTrackColor: Color,
      activeTrackColor: Color,
      height: Dp,
      thumbSize: Dp,
  ) {
    val sliderStart = Offset(0f, center.y)
    val sliderEnd = Offset(size.width, center.y)
    // Example: a 300 px wide canvas at fraction 0.4 puts the split at x = 120.
    val sliderValueEnd =
        Offset(sliderStart.x + (sliderEnd.x - sliderStart.x) * activeRangeEnd, center.y)

    val cornerRad: Float = height.toPx() / 2f
    val thumbOffset = thumbSize.toPx() / 2f
    // With cornerRad 10 and thumbOffset 12, a split at 120 draws the inactive segment from x = 120
    // with width 180, rounded only on its right end; it is skipped when the split lies within
    // cornerRad of the end.
    if (sliderValueEnd.x < sliderEnd.x - cornerRad) {
        drawTrackPath(
            this,
            Offset(sliderValueEnd.x.coerceIn(thumbOffset, sliderEnd.x - thumbOffset), 0f),
            Size(sliderEnd.x - sliderValueEnd.x.coerceIn(thumbOffset, sliderEnd.x - thumbOffset), height.toPx()),
            inactiveTrackColor,
            0f,
            cornerRad,
        )
    }
    // The split is clamped to [thumbOffset, width - thumbOffset]; at fraction 0 this gives 12,
    // which is larger than cornerRad 10, so a short stub is still drawn with its rounded left end.
    val endWidth = (sliderValueEnd.x.coerceIn(thumbOffset, sliderEnd.x - thumbOffset) - sliderStart.x)
    if (endWidth > cornerRad) {
        drawTrackPath(
            this,
            Offset(sliderStart.x, 0f),
            Size(endWidth, height.toPx()),
            activeTrackColor,
            cornerRad,
            0f,
        )
    }
  }

  private fun drawTrackPath(
      drawScope: DrawScope,
      offset: Offset,
      size: Size,
      color: Color,
      startCornerRad: Float,
      endCornerRad: Float,
  ) {
    // RoundRect takes corners in the order top-left, top-right, bottom-right, bottom-left, so
    // start rounds the left side and end rounds the right.
    val start = CornerRadius(startCornerRad, startCornerRad)
    val end = CornerRadius(endCornerRad, endCornerRad)
    with(trackPath) {
      addRoundRect(
          RoundRect(
              Rect(Offset(offset.x, 0f), Size(size.width, size.height)),
              start,
              end,
              end,
              start))
      drawScope.drawPath(trackPath, color)
      // Clears the path's contents while keeping its allocated storage for the next segment.
      rewind()
    }
  }

  private fun drawStopIndicator(
      drawScope: DrawScope,
      offset: Offset,
      size: Dp,
      color: Color,
  ) {
    // The radius is half of size converted to pixels, so size is the circle's diameter.
    drawScope.drawCircle(color = color, radius = with(drawScope) { size.toPx() } / 2f, center = offset)
  }
}
