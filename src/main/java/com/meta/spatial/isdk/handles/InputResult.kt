package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Vector3

/**
 * Result of processing hand/ray input for panel edge selection.
 *
 * Contains the interaction state, highlight position, and focused
 * input source for edge selection. Used by panel edge selection logic.
 */
public data class InputResult(
    val interactionState: HandleInteractionState,
    val highlightPos: Vector3?,
    val focusedInputSource: Entity?,
)
