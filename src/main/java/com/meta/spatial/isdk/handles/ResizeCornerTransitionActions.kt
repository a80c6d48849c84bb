/*
 * Bundles the optional alpha and thickness animations for one resize-corner transition.
 */
package com.meta.spatial.isdk.handles

data class ResizeCornerTransitionActions(
    val alphaAnimation: PanelHandleAnimation?,
    val thicknessAnimation: PanelHandleAnimation?,
)
