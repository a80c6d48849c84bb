package com.meta.spatial.toolkit

/** Common z positions (in meters) for depth sorting along different axes in UI space. */
public object DepthLayer {
    /** Places the os background behind the surface panel. */
    public const val BACKGROUND: Float = -0.05f
    /** Places the surface panel at 0 (origin). (This is the default layer). */
    public const val SURFACE: Float = 0f
    /** Places panels that need to be in front of the default surface panel. */
    public const val NEAR: Float = 0.02f
    /** Places panels behind the default surface panel. */
    public const val FAR: Float = -0.02f
}
