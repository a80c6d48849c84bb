/*
 * Creates a cylinder-shaped compositor layer in the scene and passes the returned id to
 * SceneLayer. SceneLayer keeps the scene and id for later updates and removal.
 */
package com.meta.spatial.runtime

class SceneCylinderLayer(
    scene: Scene,
    swapChain: SceneSwapchain,
    radius: Float,
    centralAngle: Float,
    aspectRatio: Float,
    pivotX: Float,
    pivotY: Float,
    stereoMode: StereoMode,
    sceneObject: SceneObject,
) :
    SceneLayer(
        scene,
        scene.createCylinderLayer(
            swapChain,
            radius,
            centralAngle,
            aspectRatio,
            pivotX,
            pivotY,
            stereoMode,
            sceneObject))
{
  fun updateLayer(
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) {
    // Reshapes the same layer by its id instead of creating a new one. Here stereoMode is a raw
    // Int, unlike the StereoMode taken at construction.
    scene_.updateCylinderLayer(
        id_, radius, centralAngle, aspectRatio, pivotX, pivotY, stereoMode)
  }
}
