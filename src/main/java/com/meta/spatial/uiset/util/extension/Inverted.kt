package com.meta.spatial.uiset.util.extension

import androidx.compose.ui.graphics.Color

/**
 * The inverse of [color] (each channel turned to 1 - channel) at [alpha], for an overlay that
 * stands out on that color: white gives black, and 0.2f gives a 20% overlay.
 */
fun inverted(color: Color, alpha: Float): Color =
    Color(red = 1f - color.red, green = 1f - color.green, blue = 1f - color.blue, alpha = alpha)
