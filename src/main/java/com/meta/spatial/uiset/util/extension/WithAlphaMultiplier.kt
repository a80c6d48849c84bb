package com.meta.spatial.uiset.util.extension

import androidx.compose.ui.graphics.Color

/** This color with its alpha multiplied by [multiplier]; 0.35f turns an opaque color 35% opaque. */
fun Color.withAlphaMultiplier(multiplier: Float): Color = copy(alpha = alpha * multiplier)
