/*
 * Holds a shared default scale of 500 dp per meter.
 */
package com.meta.spatial.toolkit

public object PanelConstants {
  public const val DEFAULT_DP_PER_METER: Float = 500.0f
}
