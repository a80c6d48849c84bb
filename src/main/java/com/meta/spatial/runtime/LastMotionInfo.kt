/*
 * Read-only record of a last X/Y position, pressed flag and down time.
 */
package com.meta.spatial.runtime

internal class LastMotionInfo(
    public val lastX: Float,
    public val lastY: Float,
    public val pressed: Boolean,
    public val downTime: Long,
)
