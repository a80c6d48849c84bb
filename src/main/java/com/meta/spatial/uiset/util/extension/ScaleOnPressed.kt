package com.meta.spatial.uiset.util.extension

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Scales the element to [pressedScale] while [interactionSource] reports a press, animating the
 * change over [durationMillis] (0 switches at once), and back to full size on release.
 */
@Composable
fun Modifier.scaleOnPressed(
    pressedScale: Float = 0.95f,
    durationMillis: Int = 100,
    interactionSource: InteractionSource,
): Modifier {
  val isPressed by interactionSource.collectIsPressedAsState()
  val scale by
      animateFloatAsState(
          targetValue = if (isPressed) pressedScale else 1f,
          animationSpec = tween(durationMillis),
          label = "scaleOnPressed",
      )
  return this.graphicsLayer {
    scaleX = scale
    scaleY = scale
  }
}
