/*
 * Creates a quad layer through scene.createQuadLayer as it calls the SceneLayer constructor, and
 * updateLayer later changes its size, pivot and stereo mode by id, taking the stereo mode as a raw
 * Int.
 */
package com.meta.spatial.runtime

public class SceneQuadLayer(
    scene: Scene,
    swapChain: SceneSwapchain,
    dimW: Float,
    dimH: Float,
    pivotX: Float,
    pivotY: Float,
    stereoMode: StereoMode,
    sceneObject: SceneObject,
) : SceneLayer(scene, scene.createQuadLayer(swapChain, dimW, dimH, pivotX, pivotY, stereoMode, sceneObject)) {

  public fun updateLayer(
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
  ) {
    scene_.updateQuadLayer(id_, dimW, dimH, pivotX, pivotY, stereoMode)
  }
}
