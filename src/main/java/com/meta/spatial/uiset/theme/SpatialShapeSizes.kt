package com.meta.spatial.uiset.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spatial shape sizes. */
public object SpatialShapeSizes {
  /** 64dp */
  public val fiveXL: Dp = 64.dp
  /** 48dp */
  public val fourXL: Dp = 48.dp
  /** 40dp */
  public val threeXL: Dp = 40.dp
  /** 32dp */
  public val twoXL: Dp = 32.dp
  /** 24dp */
  public val xLarge: Dp = 24.dp
  /** 20dp */
  public val large: Dp = 20.dp
  /** 16dp */
  public val medium: Dp = 16.dp
  /** 12dp */
  public val small: Dp = 12.dp
  /** 8dp */
  public val xSmall: Dp = 8.dp
  /** 6dp */
  public val twoXS: Dp = 6.dp
  /** 4dp */
  public val threeXS: Dp = 4.dp
  /** 2dp */
  public val fourXS: Dp = 2.dp
  /** 0dp */
  public val none: Dp = 0.dp
}
