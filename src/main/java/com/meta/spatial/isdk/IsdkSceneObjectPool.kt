/*
 * Keeps a growing list of SceneObjects for reuse. borrow hands out the next pooled object, or
 * creates one when all are in use, and reset hides the borrowed objects so later borrow calls
 * reuse them in the same order.
 */
package com.meta.spatial.isdk

import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject

internal class IsdkSceneObjectPool(
    private val scene: Scene,
    private val meshFactory: () -> SceneMesh,
    private val namePrefix: String,
) {
  private val sceneObjects: MutableList<SceneObject> = mutableListOf()
  private var usedCount = 0

  fun reset() {
    for (i in 0 until usedCount) {
      sceneObjects[i].setIsVisible(false)
    }
    // The objects stay in the list, so the next borrow calls reuse them instead of creating new
    // ones.
    usedCount = 0
  }

  fun destroy() {
    for (sceneObject in sceneObjects) {
      sceneObject.destroy()
    }
  }

  // Number of SceneObjects currently borrowed from this pool.
  val borrowedCount: Int
    get() = usedCount

  fun borrow(): SceneObject {
    // When every pooled object is already lent out, a new one is created. It is named with the
    // prefix plus its index and has frustum culling turned off.
    if (usedCount == sceneObjects.size) {
      val sceneObject = SceneObject(scene, meshFactory(), namePrefix + usedCount, null)
      sceneObject.shouldFrustumCull(false)
      sceneObjects.add(sceneObject)
      usedCount++
      return sceneObject
    }

    val sceneObject = sceneObjects[usedCount]
    sceneObject.setIsVisible(true)
    usedCount++
    return sceneObject
  }
}
