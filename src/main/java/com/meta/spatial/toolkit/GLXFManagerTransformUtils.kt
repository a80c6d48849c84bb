package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector3
import org.json.JSONArray
import org.json.JSONObject

object GLXFManagerTransformUtils {

  /**
   * Creates transform components from a GLXF node JSON representation.
   *
   * The Transform and Scale components are created from the node's transformation data and are
   * not attached to any entity.
   *
   * Note that the pose is adjusted for the handedness difference between glTF and the toolkit.
   *
   * @param nodeJson The JSON object containing the node's transform data
   * @return A list of component objects representing the node's transform
   */
  fun createTransformComponents(nodeJson: JSONObject): List<ComponentBase> {
    val components = mutableListOf<ComponentBase>()

    if (nodeJson.has("matrix")) {
      val matrixArray = nodeJson.getJSONArray("matrix")
      // Create a Matrix44 out of the matrix array
      val matrix = parseGltfMatrix(matrixArray)
      // Decompose the matrix into a pose and scale
      val (pose, scale) = matrix.decompose()
      // The handedness change must run before the pose is wrapped in Transform, because both paths
      // share this step.
      accountForHandednessDifference(pose)
      components.add(Transform(pose))
      components.add(Scale(scale))
    } else {
      val translation =
          SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("translation"))

      val rotation =
          SpatialJSONUtils.JSONArrayToQuaternionOrDefault(nodeJson.optJSONArray("rotation"))

      // Only scale gets an explicit default of 1, so a node without "scale" keeps unit size rather
      // than collapsing.
      val scale =
          SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("scale"), Vector3(1f))

      val pose = Pose(translation, rotation)
      accountForHandednessDifference(pose)
      components.add(Transform(pose))
      components.add(Scale(scale))
    }

    return components
  }

  /**
   * Creates a [GLXFNodeTransform] from a GLXF node JSON representation.
   *
   * The resulting [GLXFNodeTransform] contains the node's transform in either matrix format or in
   * pose/scale format, depending on what's defined in the JSON. No handedness adjustment is
   * applied.
   *
   * @param nodeJson The JSON object containing the node's transform data
   * @return A [GLXFNodeTransform] object representing the node's transformation
   */
  fun createGLXFNodeTransform(nodeJson: JSONObject): GLXFNodeTransform {
    if (nodeJson.has("matrix")) {
      val jsonArray = nodeJson.getJSONArray("matrix")
      val matrix = parseGltfMatrix(jsonArray)
      return GLXFNodeTransform(null, null, matrix)
    } else {
      val translation =
          SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("translation"))
      val rotation =
          SpatialJSONUtils.JSONArrayToQuaternionOrDefault(nodeJson.optJSONArray("rotation"))
      val scale =
          SpatialJSONUtils.JSONArrayToVector3OrDefault(nodeJson.optJSONArray("scale"), Vector3(1f))
      return GLXFNodeTransform(Pose(translation, rotation), scale)
    }
  }

  /**
   * Reloads transform components on a GLXF node from JSON.
   *
   * This function updates the transform components of an existing GLXF node by comparing the
   * provided JSON with the node's current transform. If the transforms differ, new Transform and
   * Scale components are set on the node's entity and the node's transform is replaced.
   *
   * @param node The [GLXFNode] whose transform should be reloaded
   * @param newNode The JSON object containing the new transformation data
   */
  suspend fun reloadGLXFNodeTransformOnNode(node: GLXFNode, newNode: JSONObject) {
    // Equal transforms skip all component writes, so an unchanged node is left untouched.
    if (isTransformDifferent(node, newNode)) {
      val nodeGLFXTransform = createGLXFNodeTransform(newNode)
      if (nodeGLFXTransform.matrix != null) {
        val (pose, scale) = nodeGLFXTransform.matrix.decompose()
        accountForHandednessDifference(pose)
        node.entity.setComponent(Transform(pose))
        node.entity.setComponent(Scale(scale))
      } else {
        // Cannot be null here: GLXFNodeTransform's init requires pose and scale whenever matrix is
        // null.
        val pose = createGLXFNodeTransform(newNode).pose!!
        accountForHandednessDifference(pose)
        node.entity.setComponent(Transform(pose))
        node.entity.setComponent(Scale(nodeGLFXTransform.scale!!))
      }
      // Stored after the components are set, so the next reload compares against this value.
      node.transform = nodeGLFXTransform
    }
  }

  fun resetTransformParent(currEntity: Entity, oldParent: Entity, newParent: Entity) {
    val componentTypeID =
        requireNotNull(EntityContext.getComponentManager()).typeID(TransformParent::class)
    val pool = currEntity.dataModel.getOrCreatePool(TransformParent::class).borrow(currEntity.id)
    // Null when the entity has no TransformParent. A fresh one pointing at oldParent is then used,
    // so the reparent still happens.
    var transformParentComponent =
        currEntity.tryReadIntoComponent(pool, componentTypeID) as TransformParent?
    if (transformParentComponent == null) {
      transformParentComponent = TransformParent(oldParent)
    }
    // Only an entity currently parented to oldParent is changed; any other parent is left as is.
    if (transformParentComponent.entity == oldParent) {
      transformParentComponent.entity = newParent
      currEntity.setComponent(transformParentComponent)
    }
    // Returns the pooled component borrowed above on every path.
    transformParentComponent.recycle()
  }

  /**
   * Checks if the transform of a GLXF node differs from the provided JSON.
   *
   * @param node The [GLXFNode] to compare
   * @param node_json The JSON object containing the new transform data
   * @return `true` if the transforms differ, `false` otherwise
   */
  private fun isTransformDifferent(node: GLXFNode, node_json: JSONObject): Boolean {
    // The comparison uses data-class equality against the transform built from JSON, with no
    // handedness change applied.
    return node.transform != createGLXFNodeTransform(node_json)
  }

  /**
   * Adjusts pose coordinates to account for the difference in coordinate system handedness
   * between glTF and the toolkit. The x component of the translation is negated, and the rotation
   * is adjusted by reversing the sign of the x and w components of the quaternion.
   *
   * @param pose The [Pose] to adjust
   */
  private fun accountForHandednessDifference(pose: Pose) {
    // Mutates the given pose in place, so any holder of the same Pose object sees the change.
    // Translation (2, 3, 4) becomes (-2, 3, 4). Quaternion (x, y, z, w) becomes (-x, y, z, -w),
    // which is the same rotation as (x, -y, -z, w), mirrored across x.
    pose.t.x = -pose.t.x
    pose.q.x = -pose.q.x
    pose.q.w = -pose.q.w
  }

  /**
   * Parses a 4x4 matrix from a [JSONArray].
   *
   * @param jsonArray The JSON array containing the matrix elements
   * @return A [Matrix44] object parsed from the JSON array
   */
  private fun parseGltfMatrix(jsonArray: JSONArray): Matrix44 {
    val value = SpatialJSONUtils.JSONArrayToFloatArray(jsonArray)
    // A wrong length throws IllegalArgumentException, which reaches every caller, including the
    // reload path.
    require(value.size == 16) { "glTF matrix must have exactly 16 elements, got ${value.size}" }
    // glTF stores the 16 values column-major, so indices 12, 13 and 14 hold the translation. The
    // arguments here are given row by row, putting those values at the end of the first three
    // rows. The last row is always forced to 0, 0, 0, 1, so values 3, 7, 11 and 15 are ignored.
    return Matrix44(
        value[0],
        value[1],
        value[2],
        value[12],
        value[4],
        value[5],
        value[6],
        value[13],
        value[8],
        value[9],
        value[10],
        value[14],
        0f,
        0f,
        0f,
        1f,
    )
  }
}
