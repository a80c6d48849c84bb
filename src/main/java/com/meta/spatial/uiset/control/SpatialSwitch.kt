/*
 * Draws a pill-shaped toggle switch: SpatialSwitch fixes its size, makes it clickable when a
 * change callback is given, and hands off to SwitchImpl. SwitchImpl paints the track and a round
 * thumb in colors picked from SwitchColors by enabled and checked state. The thumb shows the
 * caller's content tinted through LocalContentColor, or else CheckIcon. CheckIcon animates two
 * fractions on one transition and passes them to drawCheck, which strokes part of a cached path on
 * a Canvas.
 */
package com.meta.spatial.uiset.control

import androidx.compose.animation.core.SnapSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import kotlin.math.floor

/**
 * Length in milliseconds of the check-draw tween, and also the delay before the check vanishes
 * when the switch turns off.
 */
private const val CheckAnimationDuration = 100
private const val BoxInDuration = 50
private const val BoxOutDuration = 100
internal val ThumbDiameter = 20.dp
internal val UncheckedThumbDiameter = ThumbDiameter
internal val TrackOutlineWidth = 0.dp
internal val PressedHandleWidth = ThumbDiameter
internal val SwitchWidth = 40.dp
internal val SwitchHeight = 24.dp

/**
 * Gap between the thumb and the track edge: (24dp - 20dp) / 2 = 2dp.
 */
internal val ThumbPadding = (SwitchHeight - ThumbDiameter) / 2

internal val SnapSpec: SnapSpec<Float> = SnapSpec()
internal val AnimationSpec: TweenSpec<Float> = TweenSpec(durationMillis = CheckAnimationDuration)
/**
 * 100dp is far more than half the 24dp height, and RoundedCornerShape clamps corner radii, so the
 * track ends are full semicircles.
 */
private val cornerRadius: Dp = 100.dp
private val TrackShape = RoundedCornerShape(cornerRadius, cornerRadius, cornerRadius, cornerRadius)
private val CheckIconSize = 16.dp
/**
 * Floored to whole pixels when drawn, so the stroke stays crisp.
 */
private val CheckStrokeWidth = 1.5.dp

@Composable
fun SpatialSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    colors: SwitchColors = SwitchDefaults.colors(),
) {
    // Remembered so the same instance survives recomposition; it is handed to ThumbElement.
    val interactionSource = remember { MutableInteractionSource() }

    // With a null callback the switch only displays state and takes no input. Clipping first keeps
    // the press indication inside the rounded track.
    val toggleableModifier =
        if (onCheckedChange != null) {
          Modifier.clip(TrackShape).toggleable(
              value = checked,
              enabled = enabled,
              role = Role.Switch,
              onValueChange = onCheckedChange,
          )
        } else {
          Modifier
        }

    // wrapContentSize then requiredSize forces exactly 40dp by 24dp, centred in whatever space the
    // parent offers.
    val sizeModifier =
        Modifier.wrapContentSize(Alignment.Center)
            .requiredSize(SwitchWidth, SwitchHeight)

    // The caller's modifier comes first, so the click area and fixed size are applied inside it.
    SwitchImpl(
        modifier
            .then(toggleableModifier)
            .then(sizeModifier),
        checked,
        enabled,
        colors,
        interactionSource,
        content,
    )
}

@Composable
private fun SwitchImpl(
    modifier: Modifier,
    checked: Boolean,
    enabled: Boolean,
    colors: SwitchColors,
    interactionSource: InteractionSource,
    content: (@Composable () -> Unit)?,
) {
  val trackColor = colors.trackColor(enabled, checked)
  val thumbColor = colors.thumbColor(enabled, checked)
  val borderColor = colors.borderColor(enabled, checked)
  // The outline width is 0dp, so the border adds nothing visible unless that constant changes.
  Box(
      modifier =
          modifier
              .border(TrackOutlineWidth, borderColor, TrackShape)
              .background(trackColor, TrackShape),
  ) {
    // The thumb starts at the left edge; ThumbElement receives checked and the interaction source
    // to place it.
    Box(
        modifier =
            Modifier.align(Alignment.CenterStart)
                .then(ThumbElement(interactionSource = interactionSource, checked = checked))
                .background(thumbColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
      if (content != null) {
        val childColor = colors.iconColor(enabled, checked)
        CompositionLocalProvider(LocalContentColor provides childColor) { content() }
      } else {
        // Only On or Off is produced here, so the Indeterminate branches in CheckIcon are not
        // reached from this caller.
        val toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
        CheckIcon(state = toggleableState, modifier = Modifier.requiredSize(CheckIconSize), colors)
      }
    }
  }
}

@Composable
private fun CheckIcon(
    state: ToggleableState,
    modifier: Modifier,
    colors: SwitchColors,
) {
  val transition = updateTransition(state)
  // Off to On is a 100ms tween that draws the stroke from left to right. On to Off snaps after a
  // 100ms delay, so the full check stays briefly and then disappears at once.
  val checkDrawFraction =
      transition.animateFloat(
          transitionSpec = {
            when {
              initialState == ToggleableState.Off -> tween(CheckAnimationDuration)
              targetState == ToggleableState.Off -> snap(CheckAnimationDuration)
              else -> spring()
            }
          },
          label = "FloatAnimation",
      ) {
        when (it) {
          ToggleableState.On -> 1f
          ToggleableState.Off -> 0f
          ToggleableState.Indeterminate -> 1f
        }
      }
  // Only Indeterminate maps to 1, which pulls the points onto a flat dash. On and Off both map to
  // 0.
  val checkCenterGravitationShift =
      transition.animateFloat(
          transitionSpec = {
            when {
              initialState == ToggleableState.Off -> snap()
              targetState == ToggleableState.Off -> snap(CheckAnimationDuration)
              else -> tween(CheckAnimationDuration)
            }
          },
          label = "FloatAnimation",
      ) {
        when (it) {
          ToggleableState.On -> 0f
          ToggleableState.Off -> 0f
          ToggleableState.Indeterminate -> 1f
        }
      }
  // Remembered so the path objects are reused on every frame rather than allocated per draw.
  val drawingCache = remember { SwitchDrawingCache() }

  val checkColor = colors.iconColor(state)

  Canvas(
      modifier =
          modifier
              .wrapContentSize(Alignment.Center)
              .requiredSize(CheckIconSize),
  ) {
    // For example, 1.5dp at density 2.75 is 4.125px, which floors to 4px.
    val strokeWidthPx = floor(CheckStrokeWidth.toPx())
    drawCheck(
        checkColor = checkColor.value,
        checkFraction = checkDrawFraction.value,
        crossCenterGravitation = checkCenterGravitationShift.value,
        strokeWidthPx = strokeWidthPx,
        drawingCache = drawingCache,
    )
  }
}

/** Draws a check in the given [DrawScope], playing [checkFraction] of the animation. */
private fun DrawScope.drawCheck(
    checkColor: Color,
    checkFraction: Float,
    crossCenterGravitation: Float,
    strokeWidthPx: Float,
    drawingCache: SwitchDrawingCache,
) {
  // Both axes scale by width, which relies on the canvas being square (16dp by 16dp).
  val width = size.width
  // Points are fractions of the width. On a 32px canvas, left (0.2, 0.5), cross (0.4, 0.7) and
  // right (0.8, 0.3) become (6.4, 16), (12.8, 22.4) and (25.6, 9.6).
  val checkCrossX = 0.4f
  val checkCrossY = 0.7f
  val leftX = 0.2f
  val leftY = 0.5f
  val rightX = 0.8f
  val rightY = 0.3f
  // At gravitation 1, every y and the cross x become 0.5, turning the check into a horizontal line
  // through the centre.
  val gravitatedCrossX = lerp(checkCrossX, 0.5f, crossCenterGravitation)
  val gravitatedCrossY = lerp(checkCrossY, 0.5f, crossCenterGravitation)
  val gravitatedLeftY = lerp(leftY, 0.5f, crossCenterGravitation)
  val gravitatedRightY = lerp(rightY, 0.5f, crossCenterGravitation)
  val stroke = Stroke(width = strokeWidthPx, cap = StrokeCap.Square)

  drawingCache.checkPath.apply {
    // The cached path keeps its segments between draws, so it must be cleared before it is
    // rebuilt.
    reset()
    moveTo(leftX * width, gravitatedLeftY * width)
    lineTo(gravitatedCrossX * width, gravitatedCrossY * width)
    lineTo(rightX * width, gravitatedRightY * width)
  }

  with(drawingCache) {
    // Measuring an open path means the length covers only the two strokes, with no closing edge.
    pathMeasure.setPath(checkPath, false)
    pathToDraw.reset()
    // The segment is taken from the start of the path. At fraction 0.5, only the first half of the
    // total length is drawn, beginning at the left point.
    pathMeasure.getSegment(0f, pathMeasure.length * checkFraction, pathToDraw, true)
    drawPath(
        path = pathToDraw,
        color = checkColor,
        style = stroke,
    )
  }
}
