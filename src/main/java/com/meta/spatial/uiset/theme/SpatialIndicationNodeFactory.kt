/*
 * Supplies SpatialIndicationNode as a Compose indication, handing the same two colors to the node
 * it creates for each interaction source.
 */
package com.meta.spatial.uiset.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.DelegatableNode

/** [IndicationNodeFactory] that creates [SpatialIndicationNode]s */
public data class SpatialIndicationNodeFactory(
    private val hoverColor: Color,
    private val pressedColor: Color,
) : IndicationNodeFactory {
  /**
   * Each call builds a new node. Because this is a data class, factories with equal colors compare
   * equal.
   */
  override fun create(interactionSource: InteractionSource): DelegatableNode {
    return SpatialIndicationNode(interactionSource, hoverColor, pressedColor)
  }
}
