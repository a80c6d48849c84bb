package com.meta.spatial.runtime

import com.meta.spatial.core.Vector4

/**
 * For example, scale 0.5 and bias 0.1 turn a component of 0.8 into 0.5.
 */
class LayerColorScaleBias(
    var scale: Vector4, // Multiplied with each color component of texture
    var bias: Vector4, // Added to each color component of texture after scale
)
