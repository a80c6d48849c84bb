package com.meta.spatial.uiset.control

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

/** The paths and measure that drawCheck reuses on every frame of the switch's check icon. */
internal class SwitchDrawingCache(
    val checkPath: Path = Path(),
    val pathMeasure: PathMeasure = PathMeasure(),
    val pathToDraw: Path = Path(),
)
