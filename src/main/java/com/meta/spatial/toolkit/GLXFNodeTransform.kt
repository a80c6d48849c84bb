package com.meta.spatial.toolkit

import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3

/**
 * Represents a transform within a glXF asset.
 *
 * This class can contain either a transform matrix or a pose and scale.
 *
 * A [GLXFNodeTransform] must have either:
 * - Only a non-null matrix (pose and scale are null) OR
 * - Both pose and scale non-null (matrix is null)
 *
 * @param pose A pose within the asset representing the asset node's position and rotation.
 * @param scale A non-uniform scale within the asset.
 * @param matrix A matrix representing the transform of the asset node.
 */
data class GLXFNodeTransform(
    val pose: Pose? = null,
    val scale: Vector3? = null,
    val matrix: Matrix44? = null,
) {

  init {
    // Rejects a matrix combined with pose or scale.
    require((matrix == null) || (pose == null && scale == null)) {
      "When matrix is defined, both pose and scale must be null"
    }
    // Rejects a transform with all three fields null.
    require(matrix != null || pose != null || scale != null) {
      "Either matrix must be defined or both pose and scale must be defined"
    }
    // Rejects pose without scale, or scale without pose. For example, GLXFNodeTransform(pose = p)
    // throws here.
    require(matrix != null || (pose != null && scale != null)) {
      "When either pose or scale is defined, the other must be defined as well. Matrix must be null if pose and scale are defined"
    }
  }
}
