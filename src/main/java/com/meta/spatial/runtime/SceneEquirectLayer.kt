/*
 * Creates an equirectangular compositor layer through Scene.createEquirectLayer and passes the id
 * it returns to SceneLayer. SceneLayer stores the scene and id for later updates and removal.
 */
package com.meta.spatial.runtime

class SceneEquirectLayer(
    scene: Scene,
    swapChain: SceneSwapchain,
    radius: Float,
    centralHorizontalAngle: Float,
    upperVerticalAngle: Float,
    lowerVerticalAngle: Float,
    pivotX: Float,
    pivotY: Float,
    stereoMode: StereoMode,
    sceneObject: SceneObject,
) :
    SceneLayer(
        scene,
        scene.createEquirectLayer(
            swapChain,
            radius,
            centralHorizontalAngle,
            upperVerticalAngle,
            lowerVerticalAngle,
            pivotX,
            pivotY,
            stereoMode,
            sceneObject))
{
  fun updateLayer(
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) {
    // Applies a new radius, angles, pivot and stereo mode to the same layer id, so the layer is
    // changed in place rather than recreated. Here stereoMode is a raw Int, not a StereoMode.
    scene_.updateEquirectLayer(
        id_,
        radius,
        centralHorizontalAngle,
        upperVerticalAngle,
        lowerVerticalAngle,
        pivotX,
        pivotY,
        stereoMode)
  }
}
