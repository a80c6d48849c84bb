package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Entity
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3

/** An Object that can be added to a Scene. */
@HoldsNativeHandle
@DoNotStripNative
public open class SceneObject {
  @DoNotStripNative
  public companion object {
    // Component flags selecting which parts of a node transform are supplied.
    const val TRANSFORM_TRANSLATION = 0x1

    const val TRANSFORM_ROTATION = 0x2

    /**
     * This is translation | rotation | scale. It does not include TRANSFORM_RESET_UNSPECIFIED.
     */
    const val TRANSFORM_ALL = 0x7

    /**
     * This equals 3, the default components value of every batch method here.
     */
    const val TRANSFORM_TRANSLATION_ROTATION = TRANSFORM_TRANSLATION or TRANSFORM_ROTATION

    const val TRANSFORM_SCALE = 0x4
    /**
     * This flag adds no floats per node. Passed alone, it passes the non-zero check and requires
     * an empty transforms array.
     */
    const val TRANSFORM_RESET_UNSPECIFIED = 0x8

    /**
     * Count floats per node based on component flags.
     *
     * @param components Component flags (TRANSFORM_TRANSLATION, TRANSFORM_ROTATION, etc.)
     * @return Number of floats per node (0-10)
     */
    private fun countFloatsPerNode(components: Int): Int {
      var count = 0
      if (components and TRANSFORM_TRANSLATION != 0) count += 3 // x,y,z
      if (components and TRANSFORM_ROTATION != 0) count += 4 // quaternion
      if (components and TRANSFORM_SCALE != 0) count += 3 // x,y,z
      return count
    }

    private external fun nativeSetLocalNodeTransformsBatchMultiObject(
        sceneObjects: LongArray,
        transforms: FloatArray,
        components: Int,
    )

    private external fun nativeSetLocalNodeTransformsBatchMultiObjectSparse(
        sceneObjects: LongArray,
        nodes: IntArray,
        transforms: FloatArray,
        components: Int,
    )

    /**
     * Set local transforms for all nodes across multiple SceneObjects in a single batch.
     *
     * @param sceneObjects Array of SceneObjects to update
     * @param transforms FloatArray containing all transforms; its size must be the total node count
     *   of all meshes times the floats per node for the given components.
     * @param components Component flags: combination of TRANSFORM_TRANSLATION (1),
     *   TRANSFORM_ROTATION (2), TRANSFORM_SCALE (4). Defaults to 3 (translation and rotation).
     */
    public fun setLocalNodeTransformsBatch(
        sceneObjects: Array<SceneObject>,
        transforms: FloatArray,
        components: Int = 3,
    ) {
      // An empty object list returns before any check, so a wrong-sized transforms array goes
      // unreported in that case.
      if (sceneObjects.isEmpty()) return

      require(components != 0) { "At least one component flag must be set" }
      // Scale adds three floats on top of translation and rotation. Only the translation, rotation
      // and scale bits count. For example, components 7 gives 3 + 4 + 3 = 10 floats per node.
      val floatsPerNode = countFloatsPerNode(components)
      // Count total nodes from all objects
      var totalNodes = 0
      // An object with no mesh contributes zero nodes, yet its handle is still passed to the
      // native call below.
      for (obj in sceneObjects) {
        totalNodes += obj.mesh?.nodeCount ?: 0
      }

      // The native side receives one flat array covering every object's nodes in turn. For
      // example, meshes with 5 and 3 nodes and components 3 need (5 + 3) × 7 = 56 floats.
      require(transforms.size == totalNodes * floatsPerNode) {
        "transforms array size mismatch: expected ${totalNodes * floatsPerNode} floats " +
            "($floatsPerNode per node for $totalNodes total nodes across ${sceneObjects.size} objects), " +
            "got ${transforms.size}"
      }

      // Extract native handles
      val handles = LongArray(sceneObjects.size) { sceneObjects[it].handle }

      nativeSetLocalNodeTransformsBatchMultiObject(handles, transforms, components)
    }

    /**
     * Set local transforms for specific nodes across multiple SceneObjects in a single batch.
     *
     * @param sceneObjects Array of SceneObjects to update
     * @param nodes IntArray of node indices to update
     * @param transforms FloatArray containing transforms; its size must be the number of objects
     *   times the number of nodes times the floats per node for the given components.
     * @param components Component flags: combination of TRANSFORM_TRANSLATION (1),
     *   TRANSFORM_ROTATION (2), TRANSFORM_SCALE (4). Defaults to 3 (translation and rotation).
     */
    public fun setLocalNodeTransformsBatch(
        sceneObjects: Array<SceneObject>,
        nodes: IntArray,
        transforms: FloatArray,
        components: Int = 3,
    ) {
      // Either array being empty returns before the size check, so the transforms array is never
      // validated then.
      if (sceneObjects.isEmpty() || nodes.isEmpty()) return

      require(components != 0) { "At least one component flag must be set" }
      val floatsPerNode = countFloatsPerNode(components)
      // The same node indices are applied to every object, so the size grows with all three
      // factors. For example, 2 objects, 4 nodes and components 7 need 4 × 10 × 2 = 80 floats.
      require(transforms.size == nodes.size * floatsPerNode * sceneObjects.size) {
        "transforms array size mismatch: expected ${nodes.size * floatsPerNode * sceneObjects.size} floats " +
            "($floatsPerNode per node × ${nodes.size} nodes × ${sceneObjects.size} objects), " +
            "got ${transforms.size}"
      }

      // Extract native handles
      val handles = LongArray(sceneObjects.size) { sceneObjects[it].handle }

      nativeSetLocalNodeTransformsBatchMultiObjectSparse(handles, nodes, transforms, components)
    }
  }

  /**
   * HashMap iteration order is unspecified, so listeners are not guaranteed to be called in the
   * order they were added.
   */
  protected var inputListeners: HashMap<Long, InputListener> = hashMapOf()
  protected var scene: Scene
  public val entity: Entity?
  public var mesh: SceneMesh? = null
  public var handle: Long = 0L
    private set
  protected var listenerID: Long = 0L
  private var _materials: List<SceneMaterial>? = null
  private var _materialsPopulated = false

  public constructor(scene: Scene, entity: Entity? = null) {
    this.scene = scene
    this.entity = entity
  }

  public constructor(scene: Scene, mesh: SceneMesh, name: String, entity: Entity? = null) {
    this.scene = scene
    this.mesh = mesh
    this.entity = entity
    // A missing entity is passed to native code as id 0.
    this.handle = nativeCreate(scene.handle, mesh.handle, entity?.id ?: 0L, name)
    _materials = null
    _materialsPopulated = false
    scene.addObject(this)
  }

  private external fun nativeCreate(scene: Long, mesh: Long, entId: Long, name: String): Long

  private external fun nativeDestroy(scene: Long, sceneObject: Long)

  private external fun nativePopulateMaterials(scene: Long, sceneObject: Long): LongArray

  private external fun nativePopulateMaterialsLazy(scene: Long, sceneObject: Long): LongArray

  private external fun nativeFireInteractivityEvent(
      scene: Long,
      sceneObject: Long,
      entId: Long,
      eventKey: String,
  )

  private external fun nativeSetMesh(scene: Long, handle: Long, mesh: Long)

  private external fun nativeSetPosition(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeSetRotation(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeSetRotationQuat(
      sceneObject: Long,
      x: Float,
      y: Float,
      z: Float,
      w: Float,
  )

  private external fun nativeSetScale(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeSetFootprintScale(sceneObject: Long, x: Float, y: Float, z: Float)

  private external fun nativeUpdateAnimationTrackToTime(
      sceneObject: Long,
      track: Int,
      time: Float,
  )

  private external fun nativeSetVisible(sceneObject: Long, isVisible: Boolean)

  private external fun nativeShouldFrustumCull(sceneObject: Long, cull: Boolean)

  private external fun nativeSetLocalNodeTransform(
      sceneObject: Long,
      node: Int,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float,
  )

  private external fun nativeSetLocalNodeTransformRange(
      sceneObject: Long,
      fromNode: Int,
      toNode: Int,
      transforms: FloatArray,
      components: Int,
  )

  private external fun nativeSetLocalNodeTransformBatch(
      sceneObject: Long,
      nodes: IntArray,
      transforms: FloatArray,
      components: Int,
  )

  private external fun nativeUpdateNodeLocalTransformToObjectTransform(
      sceneObject: Long,
      node: Int,
      tx: Float,
      ty: Float,
      tz: Float,
      qx: Float,
      qy: Float,
      qz: Float,
      qw: Float,
  )

  private external fun nativeSceneObjectMarkDirty(scene: Long, sceneObject: Long)

  /** Retrieve the materials associated with the SceneObject. */
  public fun getMaterials(): List<SceneMaterial>? {
    // Lazy populate materials when first accessed
    if (!_materialsPopulated && handle != 0L && mesh != null) {
      // The lambda parameter shadows the handle property inside map.
      val handles = nativePopulateMaterialsLazy(scene.handle, handle)
      _materials = handles.map { handle -> SceneMaterial(handle) }
      _materialsPopulated = true
    }
    return _materials
  }

  /** Set the mesh for SceneObject. */
  public open fun setSceneMesh(mesh: SceneMesh, name: String) {
    this.mesh = mesh
    if (handle == 0L) {
      // The first mesh creates the native object. Later meshes swap the mesh on the existing one.
      handle = nativeCreate(scene.handle, mesh.handle, entity?.id ?: 0L, name)
    } else {
      nativeSetMesh(scene.handle, handle, mesh.handle)
    }
    // The cached materials belong to the previous mesh, so the next getMaterials call fetches them
    // again.
    _materials = null
    _materialsPopulated = false
    scene.addObject(this)
  }

  /** Fires the interactivity event with the given key on this object. */
  public fun fireInteractivityEvent(eventKey: String) {
    // Nothing fires until both the object and its scene have a native handle.
    if (handle != 0L && scene.handle != 0L) {
      nativeFireInteractivityEvent(scene.handle, handle, entity?.id ?: 0L, eventKey)
    }
  }

  /** Notifies the input listeners that input from the given source has stopped. */
  public open fun stopInput(sourceOfInput: Entity, downTime: Long) {
    for ((_, inputListener) in inputListeners) {
      inputListener.stopInput(this, sourceOfInput, downTime)
    }
  }

  /** Indicates an incoming input event. */
  public open fun onPointerEvent(
      hitInfo: HitInfo,
      type: Int,
      sourceOfInput: Entity,
      scrollInfo: Vector2,
      semanticType: Int = SemanticType.Unknown.id,
  ) {
    // Listeners see every raw event first. The default handlers below notify the same listeners
    // again through the hover and click callbacks.
    for ((_, inputListener) in inputListeners) {
      inputListener.onPointerEvent(this, hitInfo, type, sourceOfInput, scrollInfo, semanticType)
    }
    // Implement Default handlers for hover/click and simply call them
    if (type == PointerEventType.Hover.id) {
      // Hover start and stop are forwarded only for Select or Grab semantics.
      if ((semanticType == SemanticType.Select.id) || (semanticType == SemanticType.Grab.id)) {
        onHoverStart(sourceOfInput)
      }
    } else if (type == PointerEventType.Unhover.id) {
      if ((semanticType == SemanticType.Select.id) || (semanticType == SemanticType.Grab.id)) {
        onHoverStop(sourceOfInput)
      }
    } else if (type == PointerEventType.Select.id) {
      // Select maps to onClickDown and Unselect maps to onClick, only for Select semantics.
      if (semanticType == SemanticType.Select.id) {
        onClickDown(hitInfo, sourceOfInput)
      }
    } else if (type == PointerEventType.Unselect.id) {
      if (semanticType == SemanticType.Select.id) {
        onClick(hitInfo, sourceOfInput)
      }
    }
  }

  public open fun resolveInput() {}

  /** Indicates an incoming input event. */
  public open fun onInput(
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changed: Int,
      buttonState: Int,
      downTime: Long,
  ): Boolean {
    // map runs every listener before any is checked, so all listeners get the input even after one
    // returns true.
    return inputListeners
        .map { (_, l) -> l.onInput(this, hitInfo, sourceOfInput, changed, buttonState, downTime) }
        .any { it }
  }

  /** Indicates when a SceneObject is clicked. */
  public fun onClickDown(hitInfo: HitInfo, sourceOfInput: Entity) {
    for ((_, l) in inputListeners) {
      l.onClickDown(this, hitInfo, sourceOfInput)
    }
  }
  /** Indicates when a SceneObject is clicked. */
  public open fun onClick(hitInfo: HitInfo, sourceOfInput: Entity) {
    for ((_, l) in inputListeners) {
      l.onClick(this, hitInfo, sourceOfInput)
    }
  }
  /** Indicates when a SceneObject starts hovering. */
  public open fun onHoverStart(sourceOfInput: Entity) {
    for ((_, inputListener) in inputListeners) {
      inputListener.onHoverStart(this, sourceOfInput)
    }
  }
  /** Indicates when a SceneObject stops hovering. */
  public open fun onHoverStop(sourceOfInput: Entity) {
    for ((_, inputListener) in inputListeners) {
      inputListener.onHoverStop(this, sourceOfInput)
    }
  }

  /**
   * Sets the local position of the SceneObject.
   *
   * @param x The x coordinate of the local position.
   * @param y The y coordinate of the local position.
   * @param z The z coordinate of the local position.
   */
  public fun setPosition(x: Float, y: Float, z: Float) {
    return nativeSetPosition(handle, x, y, z)
  }

  public fun setPosition(position: Vector3) {
    return nativeSetPosition(handle, position.x, position.y, position.z)
  }

  /**
   * Sets the local rotation of the SceneObject using Euler angles.
   *
   * @param pitch The pitch angle in degrees.
   * @param yaw The yaw angle in degrees.
   * @param roll The roll angle in degrees.
   */
  public fun setRotation(pitch: Float, yaw: Float, roll: Float) {
    // Callers pass degrees. The native call receives radians.
    nativeSetRotation(
        handle,
        MathUtils.Deg2Rad(pitch),
        MathUtils.Deg2Rad(yaw),
        MathUtils.Deg2Rad(roll),
    )
  }

  /** Sets the local rotation of the SceneObject. */
  public fun setRotationQuat(x: Float, y: Float, z: Float, w: Float) {
    nativeSetRotationQuat(handle, x, y, z, w)
  }

  public fun setRotationQuat(quat: Quaternion) {
    nativeSetRotationQuat(handle, quat.x, quat.y, quat.z, quat.w)
  }

  /** Sets the local space scale. */
  public open fun setScale(scale: Vector3) {
    nativeSetScale(handle, scale.x, scale.y, scale.z)
  }

  /** Sets the footprint scale. */
  internal fun setFootprintScale(x: Float, y: Float, z: Float) {
    nativeSetFootprintScale(handle, x, y, z)
  }

  /** Update the animation track @param track to @param timeInSeconds. */
  public fun updateAnimationTrackToTime(track: Int, timeInSeconds: Float) {
    nativeUpdateAnimationTrackToTime(handle, track, timeInSeconds)
  }

  /** Sets the local transform for a specific node in the SceneObject. */
  public fun setLocalNodePose(node: Int, pose: Pose) {
    nativeSetLocalNodeTransform(
        handle,
        node,
        pose.t.x,
        pose.t.y,
        pose.t.z,
        pose.q.x,
        pose.q.y,
        pose.q.z,
        pose.q.w,
    )
  }

  /**
   * Sets the local transforms for multiple nodes in the SceneObject. Takes a map of node indices to
   * poses, allowing setting transforms for non-contiguous node definitions.
   */
  public fun setLocalNodePoses(nodePoses: Map<Int, Pose>) {
    if (nodePoses.isEmpty()) return

    val nodes = IntArray(nodePoses.size)
    // Seven floats per node are laid out as tx, ty, tz, qw, qx, qy, qz, with w first. For example,
    // the third entry (index 2) starts at offset 14.
    val transforms = FloatArray(nodePoses.size * 7)

    var index = 0
    for ((node, pose) in nodePoses) {
      // Nodes and transforms share the same index, so node i's floats start at i × 7, whatever
      // order the map iterates in.
      nodes[index] = node
      val baseOffset = index * 7
      transforms[baseOffset + 0] = pose.t.x
      transforms[baseOffset + 1] = pose.t.y
      transforms[baseOffset + 2] = pose.t.z
      transforms[baseOffset + 3] = pose.q.w
      transforms[baseOffset + 4] = pose.q.x
      transforms[baseOffset + 5] = pose.q.y
      transforms[baseOffset + 6] = pose.q.z
      index++
    }

    // Use translation + rotation (3) to match Pose structure
    nativeSetLocalNodeTransformBatch(handle, nodes, transforms, 3)
  }

  /** This is useful for a sequential range of nodes as is the case when setting the pose palette. */
  public fun setLocalNodePoses(poses: List<Pose>) {
    if (poses.isEmpty()) return
    // Poses map to nodes 0 through poses.size − 1.
    setLocalNodePosesRange(0, poses.size, poses)
  }

  /**
   * Sets the local transforms for a contiguous range of nodes in the SceneObject. This is useful
   * for sequential transforms like bone poses.
   */
  public fun setLocalNodePosesRange(fromNode: Int, count: Int, poses: List<Pose>) {
    if (poses.isEmpty() || count <= 0) return

    // The array is sized by count, not by poses.size. If fewer poses than count are given, the
    // trailing nodes keep all-zero floats.
    val transforms = FloatArray(count * 7)
    var index = 0
    for (pose in poses) {
      val baseOffset = index * 7
      transforms[baseOffset + 0] = pose.t.x
      transforms[baseOffset + 1] = pose.t.y
      transforms[baseOffset + 2] = pose.t.z
      transforms[baseOffset + 3] = pose.q.w
      transforms[baseOffset + 4] = pose.q.x
      transforms[baseOffset + 5] = pose.q.y
      transforms[baseOffset + 6] = pose.q.z
      // Poses beyond count are ignored.
      index++
      if (index >= count) break
    }

    // Use translation + rotation (3) to match Pose structure
    nativeSetLocalNodeTransformRange(handle, fromNode, fromNode + count, transforms, 3)
  }

  /**
   * Batch update multiple non-contiguous nodes with flexible component selection.
   *
   * @param nodes Array of node indices to update
   * @param transforms FloatArray containing transforms for each node; its size must be the number
   *   of nodes times the floats per node for the given components.
   * @param components Component flags: combination of TRANSFORM_TRANSLATION (1),
   *   TRANSFORM_ROTATION (2), TRANSFORM_SCALE (4). Defaults to 3 (translation and rotation).
   */
  public fun setLocalNodeTransformsBatch(
      nodes: IntArray,
      transforms: FloatArray,
      components: Int = 3,
  ) {
    require(components != 0) { "At least one component flag must be set" }
    val floatsPerNode = countFloatsPerNode(components)
    require(transforms.size == nodes.size * floatsPerNode) {
      "transforms array size mismatch: expected ${nodes.size * floatsPerNode} floats " +
          "($floatsPerNode per node for ${nodes.size} nodes), got ${transforms.size}"
    }
    nativeSetLocalNodeTransformBatch(handle, nodes, transforms, components)
  }

  /**
   * Batch update a contiguous range of nodes with flexible component selection. This is useful for
   * updating bone poses or other sequential transform arrays.
   *
   * @param fromNode Starting node index (inclusive)
   * @param toNode Ending node index (exclusive)
   * @param transforms FloatArray containing transforms for each node; its size must be the number
   *   of nodes in the range times the floats per node for the given components.
   * @param components Component flags: combination of TRANSFORM_TRANSLATION (1),
   *   TRANSFORM_ROTATION (2), TRANSFORM_SCALE (4). Defaults to 3 (translation and rotation).
   */
  public fun setLocalNodeTransformsRange(
      fromNode: Int,
      toNode: Int,
      transforms: FloatArray,
      components: Int = 3,
  ) {
    require(components != 0) { "At least one component flag must be set" }
    val floatsPerNode = countFloatsPerNode(components)
    // toNode is exclusive. For example, [4, 10) with components 3 needs 6 × 7 = 42 floats. If
    // toNode is less than fromNode, the expected size is negative and the check always fails.
    val expectedSize = (toNode - fromNode) * floatsPerNode
    require(transforms.size == expectedSize) {
      "transforms array size mismatch: expected $expectedSize floats " +
          "($floatsPerNode per node for range [$fromNode, $toNode)), got ${transforms.size}"
    }
    nativeSetLocalNodeTransformRange(handle, fromNode, toNode, transforms, components)
  }

  /**
   * Sets the value of the given node's local transform to be the same as the object's global
   * transform.
   */
  public fun updateNodeLocalPoseToObjectPose(node: Int, pose: Pose) {
    nativeUpdateNodeLocalTransformToObjectTransform(
        handle,
        node,
        pose.t.x,
        pose.t.y,
        pose.t.z,
        pose.q.x,
        pose.q.y,
        pose.q.z,
        pose.q.w,
    )
  }

  public fun updateSceneMesh(meshModifier: (SceneMesh) -> Unit) {
    mesh?.let { meshModifier(it) }
    // The object is marked dirty even when there is no mesh and the modifier never ran.
    nativeSceneObjectMarkDirty(scene.handle, handle)
  }

  public open fun destroyInternal() {
    // Zeroing the handle makes repeated calls do nothing.
    if (handle != 0L) {
      nativeDestroy(scene.handle, handle)
      handle = 0L
    }
  }

  /** Destroys SceneObject. */
  public fun destroy() {
    // An object registered with the scene is destroyed through the scene. Otherwise the native
    // object is freed directly.
    if (scene.hasObject(this)) {
      scene.destroyObject(this)
    } else {
      destroyInternal()
    }
    // The mesh and material cache are cleared on both paths, so getMaterials returns null
    // afterwards.
    mesh = null // clears mesh and its SceneMaterial objects.
    _materials = null // clear list of SceneMaterials
    _materialsPopulated = false
  }

  /** Adds an InputListener for receiving pointer input events from the SceneObject. */
  public fun addInputListener(listener: InputListener): Long {
    // IDs only increase and are never reused, so a stale ID cannot remove a later listener.
    val currentID = listenerID++
    inputListeners.put(currentID, listener)
    return currentID
  }

  /** Removes the specified Input Listener. */
  public fun removeInputListener(id: Long) {
    // Removing an unknown ID does nothing.
    inputListeners.remove(id)
  }

  /** Sets or removes SceneObject visibility. */
  public fun setIsVisible(isVisible: Boolean) {
    nativeSetVisible(handle, isVisible)
  }

  /** Sets or removes SceneObject frustum culling. */
  public fun shouldFrustumCull(cull: Boolean) {
    nativeShouldFrustumCull(handle, cull)
  }

  protected fun finalize() {
    // Destruction is scheduled through MainThreadCleanup rather than run inside finalize.
    MainThreadCleanup.scheduleCleanup(this) { obj: SceneObject -> obj.destroy() }
  }
}
