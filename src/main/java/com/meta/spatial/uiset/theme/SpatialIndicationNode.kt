/*
 * Draws a solid color rectangle over a composable's content while it is pressed, hovered or
 * focused. When the node is attached, it collects the interaction source's events in the node's
 * coroutine scope and keeps one counter per kind of interaction. It turns each counter into a flag
 * and requests a redraw only when a flag changes. The draw pass then paints either the pressed
 * color or the hover color on top of the content, which is already drawn.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * Compose Node that draws Spatial Panel hover, focus and press indication over the content.
 */
internal class SpatialIndicationNode(
    private val interactionSource: InteractionSource,
    private val hoverColor: Color,
    private val pressedColor: Color,
) : Modifier.Node(), DrawModifierNode {

  private var isPressed = false
  private var isHovered = false
  private var isFocused = false

  override fun onAttach() {
    // The counters are local to each attach, so they start at zero. Counting lets overlapping
    // interactions keep a state active until each one ends: Press, Press, Release leaves the count
    // at 1, so the node still shows as pressed.
    var isHovered = 0
    var isPressed = 0
    var isFocused = 0
    coroutineScope.launch {
      interactionSource.interactions.collect { interaction ->
        when (interaction) {
          is PressInteraction.Press -> isPressed++
          is PressInteraction.Release -> isPressed--
          is PressInteraction.Cancel -> isPressed--
          is HoverInteraction.Enter -> isHovered++
          is HoverInteraction.Exit -> isHovered--
          is FocusInteraction.Focus -> isFocused++
          is FocusInteraction.Unfocus -> isFocused--
        }
        val pressed = isPressed > 0
        val hovered = isHovered > 0
        val focused = isFocused > 0
        // Comparing against the fields skips redraws for events that do not change any flag, such
        // as a second Press while already pressed.
        var invalidateNeeded = false
        if (this@SpatialIndicationNode.isPressed != pressed) {
          this@SpatialIndicationNode.isPressed = pressed
          invalidateNeeded = true
        }
        if (this@SpatialIndicationNode.isHovered != hovered) {
          this@SpatialIndicationNode.isHovered = hovered
          invalidateNeeded = true
        }
        if (this@SpatialIndicationNode.isFocused != focused) {
          this@SpatialIndicationNode.isFocused = focused
          invalidateNeeded = true
        }
        if (invalidateNeeded) {
          invalidateDraw()
        }
      }
    }
  }

  override fun ContentDrawScope.draw() {
    drawContent()
    // Pressed takes precedence: if the content is both hovered and pressed, only pressedColor is
    // drawn, and the hover color returns after release.
    if (isPressed) {
      drawRect(color = pressedColor, size = size)
    } else if (isHovered || isFocused) {
      drawRect(color = hoverColor, size = size)
    }
  }
}
