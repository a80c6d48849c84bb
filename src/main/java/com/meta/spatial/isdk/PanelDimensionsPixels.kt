package com.meta.spatial.isdk

/** Panel dimensions in pixels. */
public data class PanelDimensionsPixels(public val width: Int, public val height: Int)
