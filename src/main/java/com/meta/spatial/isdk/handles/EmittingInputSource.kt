package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3

/**
 * Value pairing a hover position with a flag for whether it was degrabbed.
 */
data class EmittingInputSource(val hoverPosition: Vector3, val degrabbed: Boolean)
