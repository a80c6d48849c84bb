package com.meta.spatial.runtime

import android.graphics.Color
import android.os.SystemClock
import com.meta.spatial.core.Bound2D
import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.Color4
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Lut
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKExperimentalAPI
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.math.cos
import kotlin.math.sin

/**
 * Bridges Kotlin calls to the native scene through the app pointer. It also owns the Kotlin-side
 * registry of SceneObjects that input, hover and click events are routed through.
 */
@DoNotStripNative
class Scene(val spatialInterface: SpatialInterface) {
  /**
   * This is read from spatialInterface on every access rather than copied, so it always reflects
   * the current app pointer.
   */
  val handle: Long
    get() = spatialInterface.appPtr_

  @DoNotStrip
  @SpatialSDKExperimentalAPI
  enum class ColorSpace(val value: Int) {
    /**
     * Each constant's value, not its ordinal, is what setColorSpace sends to native code.
     */
    UNMANAGED(0),
    REC2020(1),
    REC709(2),
    RIFT_CV1(3),
    RIFT_S(4),
    QUEST(5),
    P3(6),
    ADOBE_RGB(7)
  }

  companion object {
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.ECS, "Scene")

    private const val ROTATION_STEP: Float = 45f
    private const val MOVEMENT_STEP: Float = 0.5f
  }

  /**
   * These maps are keyed by the input source entity, so each controller or hand keeps its own
   * press time and focus.
   */
  private val lastClicked_ = HashMap<Entity, Long>()
  private val lastFocusedSceneObject_ = HashMap<Entity, SceneObject?>()
  /**
   * This maps native handles to their Kotlin objects. Hit results carry only a handle, so input
   * and hover events reach an object only if it is registered here.
   */
  private val sceneObjects_ = HashMap<Long, SceneObject>()
  /**
   * An insertion-ordered set means each object is resolved at most once per pass, in the order it
   * was first queued.
   */
  private val unresolvedInputSceneObjects_ = LinkedHashSet<SceneObject>()
  /**
   * Cached copies of the last origin that was sent. getViewOrigin and getViewSceneRotation return
   * these instead of querying native code, and only setViewOrigin updates them.
   */
  private var lastViewOriginX = 0f
  private var lastViewOriginY = 0f
  private var lastViewOriginZ = 0f
  private var lastViewOriginDegRotation = 0f
  /**
   * Kept in step with the native depth state by setEnvironmentDepthMode, which compares against it
   * to skip redundant changes.
   */
  private var currentDepthMode = EnvironmentDepthMode.OFF
  private var depthMesh: SceneObject? = null
  /**
   * This value is reported by getConfirmedFrameRate until a rate request succeeds.
   */
  private var displayRate = 90f
  /**
   * The native query runs once, on first use. Later changes in system passthrough are not seen by
   * this property.
   */
  private val isSystemPassthroughEnabled_: Boolean by lazy {
    nativeIsSystemPassthroughEnabled(handle)
  }
  private var jointsBuffer: ByteBuffer? = null
  private var skeletonBuffer: ByteBuffer? = null
  private var cachedBodyJointCount: Int = 0
  /**
   * Starting at -1 makes the first successful update parse the skeleton buffer.
   */
  private var skeletonChangedCount: Int = -1

  /**
   * Allocates buffers for body tracking data for use with [updateBodyTrackingBuffersAtTime].
   * Returns the number of joints that will be tracked, or 0 if body tracking is not available.
   */
  private fun allocateBodyTrackingBuffers(): Int {
    // With zero joints, nothing is allocated and the cached count stays as it was.
    val jointCount = nativeGetBodyJointCount(handle)
    if (jointCount == 0) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Body tracking not available or body joint count is zero",
            emptyMap())
      }
      return 0
    }

    // Cache the joint count for validation in later calls
    cachedBodyJointCount = jointCount

    // Resetting to -1 makes the next update parse the skeleton buffer even if the native counter
    // has not moved since the last read, unless that counter is itself -1.
    skeletonChangedCount = -1

    // Allocate jointsBuffer: 7 floats and 1 int (32 bytes) per joint
    if (jointsBuffer == null) {
      val jointsBufferSize = jointCount * 32
      // The buffer is direct so native code can write into it, and it uses native byte order so
      // getFloat/getInt decode what the native side wrote.
      jointsBuffer = ByteBuffer.allocateDirect(jointsBufferSize).order(ByteOrder.nativeOrder())
      jointsBuffer?.position(0)
      jointsBuffer?.limit(jointsBufferSize)
    }

    // Allocate skeletonBuffer: 9 ints/floats (36 bytes) per joint
    if (skeletonBuffer == null) {
      val skeletonBufferSize = jointCount * 36
      skeletonBuffer = ByteBuffer.allocateDirect(skeletonBufferSize).order(ByteOrder.nativeOrder())
      skeletonBuffer?.position(0)
      skeletonBuffer?.limit(skeletonBufferSize)
    }

    if (jointsBuffer == null || skeletonBuffer == null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "Failed to allocate body tracking buffers",
            emptyMap())
      }
      return 0
    }

    return jointCount
  }

  /**
   * Sets which joint set to use for body tracking.
   * @param jointSet The joint set to use.
   */
  @SpatialSDKExperimentalAPI
  fun setBodyTrackingJointSet(jointSet: JointSet) {
    // The enum index, not its ordinal, is what the native side receives.
    nativeSetBodyTrackingJointSet(handle, jointSet.index)
    releaseBodyTrackingBuffers()
  }

  /**
   * Sets the body tracking fidelity for the application.
   * This setting will affect the precision of body tracking updates.
   *
   * @param fidelity The fidelity setting to be applied. For more details, refer to [BodyTrackingFidelity].
   */
  @SpatialSDKExperimentalAPI
  fun setBodyTrackingFidelity(fidelity: BodyTrackingFidelity) {
    // As with the joint set, the fidelity's index is passed rather than its ordinal.
    nativeSetBodyTrackingFidelity(handle, fidelity.index)
  }

  /**
   * Returns the current number of body joints being tracked.
   * This can be used to get the joint count without needing to call updateBodyTrackingBuffersAtTime.
   */
  @SpatialSDKExperimentalAPI
  fun getBodyJointCount(): Int = nativeGetBodyJointCount(handle)

  /**
   * Releases buffers allocated for body tracking.
   * Call this if you no longer need body tracking to free up resources.
   */
  @SpatialSDKExperimentalAPI
  fun releaseBodyTrackingBuffers() {
    // clear() only resets position and limit. The direct memory is freed once the buffer is no
    // longer referenced and is collected.
    jointsBuffer?.clear()
    jointsBuffer = null
    skeletonBuffer?.clear()
    skeletonBuffer = null
    cachedBodyJointCount = 0
  }

  /**
   * Updates body tracking buffers with newly retrieved joint pose and skeleton data.
   * allocateBodyTrackingBuffers will be automatically called if it has not been called already.
   * Returns true if body tracking is available and the buffers were updated.
   */
  fun updateBodyTrackingBuffersAtTime(
      jointPoses: MutableList<ControllerPose>,
      skeletonJoints: MutableList<SkeletonJoint>,
      time: Long = 0L
  ): Boolean {
    // Allocation is lazy. It happens on the first update and again after a release, because the
    // release sets the cached count to 0.
    if (jointsBuffer == null || cachedBodyJointCount == 0) {
      if (allocateBodyTrackingBuffers() == 0) {
        if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
          SpatialLogger.log(
              SpatialLogger.Level.ERROR,
              logger.category,
              logger.scopeName,
              "updateBodyTrackingBuffers: failed to allocate body tracking buffers",
              emptyMap())
        }
        return false
      }
    }

    val jb = jointsBuffer
    val sb = skeletonBuffer
    if (jb == null || sb == null) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "updateBodyTrackingBuffers: internal error - buffers are null",
            emptyMap())
      }
      return false
    }

    // Copied to a local so the same count drives resizing, reading and the loops even though the
    // field can change.
    val expectedJointCount = cachedBodyJointCount
    if (expectedJointCount == 0) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.ERROR,
            logger.category,
            logger.scopeName,
            "updateBodyTrackingBuffers: body tracking not initialized",
            emptyMap())
      }
      return false
    }

    // Both output lists are resized in place to exactly the joint count, so the indexed
    // assignments below never go out of range. Callers must therefore pass mutable lists.
    if (jointPoses.size < expectedJointCount) {
      // Capacity is reserved only when the list is an ArrayList, so the batch add below grows it
      // at most once.
      if (jointPoses is ArrayList<*>) {
        (jointPoses as ArrayList<ControllerPose>).ensureCapacity(expectedJointCount)
      }
      val elementsToAdd = expectedJointCount - jointPoses.size
      val addList = ArrayList<ControllerPose>(elementsToAdd)
      // Placeholder entries carry an identity pose and flag 0 until the native data overwrites
      // them.
      repeat(elementsToAdd) { addList.add(ControllerPose(Pose(), 0)) }
      jointPoses.addAll(addList)
    } else if (jointPoses.size > expectedJointCount) {
      val startIndexToRemove = expectedJointCount
      // Clearing a subList view removes the surplus tail directly from the caller's list.
      jointPoses.subList(startIndexToRemove, jointPoses.size).clear()
    }

    if (skeletonJoints.size < expectedJointCount) {
      if (skeletonJoints is ArrayList<*>) {
        (skeletonJoints as ArrayList<SkeletonJoint>).ensureCapacity(expectedJointCount)
      }
      val elementsToAdd = expectedJointCount - skeletonJoints.size
      val addList = ArrayList<SkeletonJoint>(elementsToAdd)
      repeat(elementsToAdd) { addList.add(SkeletonJoint(0, 0, Pose())) }
      skeletonJoints.addAll(addList)
    } else if (skeletonJoints.size > expectedJointCount) {
      val startIndexToRemove = expectedJointCount
      skeletonJoints.subList(startIndexToRemove, skeletonJoints.size).clear()
    }

    // If this fails, the lists have already been resized but still hold placeholders or the
    // previous frame's values.
    val result = nativeUpdateBodyTrackingBuffersAtTime(handle, jb, sb, time)
    if (!result) {
      return false
    }

    // The relative getters below advance the position by 4 bytes each. Rewinding is required on
    // every call, or a second update would read past the limit and throw BufferUnderflowException.
    jb.position(0)

    // The per-joint layout is 8 values of 4 bytes in this order: tx, ty, tz, qx, qy, qz, qw, then
    // an int location flag. The read order must match the native writer exactly.
    for (i in 0 until expectedJointCount) {
      val trx = jb.float
      val try_ = jb.float
      val trz = jb.float

      val qx = jb.float
      val qy = jb.float
      val qz = jb.float
      val qw = jb.float

      val locationFlag = jb.int

      jointPoses[i] =
          ControllerPose(Pose(Vector3(trx, try_, trz), Quaternion(qx, qy, qz, qw)), locationFlag)
    }

    // The skeleton buffer is parsed only when the native change counter differs from the one last
    // seen. Otherwise skeletonJoints is left untouched, so callers must pass the same list every
    // frame to keep the bind poses and hierarchy. A fresh list would hold only the placeholder
    // joints added above.
    if (skeletonChangedCount != getSkeletonChangedCount()) {
      // Items changed, update bind poses and skeleton hierarchy
      skeletonChangedCount = getSkeletonChangedCount()

      sb.position(0)
      // The skeleton layout per joint is id, parentId, tx, ty, tz, qx, qy, qz, qw, matching the
      // 36-byte stride used when sizing the buffer.
      for (i in 0 until expectedJointCount) {
        val id = sb.int
        val parentId = sb.int

        val trx = sb.float
        val try_ = sb.float
        val trz = sb.float

        val qx = sb.float
        val qy = sb.float
        val qz = sb.float
        val qw = sb.float

        skeletonJoints[i] = SkeletonJoint(id, parentId, Pose(Vector3(trx, try_, trz), Quaternion(qx, qy, qz, qw)))
      }
    }

    return true
  }

  /** Returns the native counter that changes whenever the skeleton hierarchy changes. */
  fun getSkeletonChangedCount(): Int = nativeGetSkeletonChangedCount(handle)

  /**
   * Sets the filters to be applied to the specified layer.
   * @param id The layer ID.
   * @param filters The filters to apply (FilterTypes value).
   */
  fun setLayerFilters(id: Int, filters: Int) {
    nativeSetLayerFilters(handle, id, filters)
  }

  /**
   * Sets all panels as secure or insecure.
   * @param secureLayers true to make panels secure, false for insecure.
   */
  fun setSecureLayers(secureLayers: Boolean) {
    nativeSetSecureLayers(handle, secureLayers)
  }

  /**
   * Sets whether to skip rendering in the scene.
   * @param skipRender true to skip rendering, false otherwise.
   */
  fun setSkipRender(skipRender: Boolean) = nativeSetSkipRender(handle, skipRender)

  /**
   * Sets the global world scale for the scene. This scale is applied in addition to any object
   * transform on the root tree nodes.
   *
   * @param scale
   */
  fun setGlobalTransformScale(scale: Vector3) {
    nativeSetGlobalTransformScale(handle, scale.x, scale.y, scale.z)
  }

  /**
   * Sets the global world scale for the scene. This scale is applied in addition to any object
   * transform on the root tree nodes.
   *
   * @param scaleX
   * @param scaleY
   * @param scaleZ
   */
  fun setGlobalTransformScale(scaleX: Float, scaleY: Float, scaleZ: Float) {
    nativeSetGlobalTransformScale(handle, scaleX, scaleY, scaleZ)
  }

  /**
   * Sets whether a layer is secure.
   * @param id The layer ID.
   * @param secureLayer true to make the layer secure, false otherwise.
   */
  fun setLayerSecure(id: Int, secureLayer: Boolean) = nativeSetLayerSecure(handle, id, secureLayer)

  /**
   * Removes a layer.
   * @param id The layer ID.
   */
  fun removeLayer(id: Int) = nativeRemoveLayer(handle, id)

  /**
   * Sets the scale of a layer.
   * @param id The layer ID.
   * @param x The scale factor along the X-axis.
   * @param y The scale factor along the Y-axis.
   * @param z The scale factor along the Z-axis.
   */
  fun setLayerScale(id: Int, x: Float, y: Float, z: Float) =
      nativeSetLayerScale(handle, id, x, y, z)

  /**
   * Sets the color scale and bias of a layer.
   * @param id The layer ID.
   * @param scaleR The red scale factor.
   * @param scaleG The green scale factor.
   * @param scaleB The blue scale factor.
   * @param scaleA The alpha scale factor.
   * @param biasR The red bias.
   * @param biasG The green bias.
   * @param biasB The blue bias.
   * @param biasA The alpha bias.
   */
  fun setLayerColorScaleBias(
      id: Int,
      scaleR: Float,
      scaleG: Float,
      scaleB: Float,
      scaleA: Float,
      biasR: Float,
      biasG: Float,
      biasB: Float,
      biasA: Float
  ) =
      nativeSetLayerColorScaleBias(
          handle, id, scaleR, scaleG, scaleB, scaleA, biasR, biasG, biasB, biasA)

  /**
   * Sets the alpha blend factors for a layer.
   * @param id The layer ID.
   * @param srcFactorColor The source color blend factor.
   * @param dstFactorColor The destination color blend factor.
   * @param srcFactorAlpha The source alpha blend factor.
   * @param dstFactorAlpha The destination alpha blend factor.
   */
  fun setLayerAlphaBlend(
      id: Int,
      srcFactorColor: Int,
      dstFactorColor: Int,
      srcFactorAlpha: Int,
      dstFactorAlpha: Int
  ) =
      nativeSetLayerAlphaBlend(
          handle, id, srcFactorColor, dstFactorColor, srcFactorAlpha, dstFactorAlpha)

  /**
   * Sets the `zIndex` of a layer.
   * @param id The layer ID.
   * @param zIndex The value to use for z-ordering.
   */
  fun setLayerZIndex(id: Int, zIndex: Int) = nativeSetLayerZIndex(handle, id, zIndex)

  /**
   * Sets the clip for a layer.
   * @param id The layer ID.
   * @param minLeftU The minimum U coordinate for the left eye.
   * @param minLeftV The minimum V coordinate for the left eye.
   * @param maxLeftU The maximum U coordinate for the left eye.
   * @param maxLeftV The maximum V coordinate for the left eye.
   * @param minRightU The minimum U coordinate for the right eye.
   * @param minRightV The minimum V coordinate for the right eye.
   * @param maxRightU The maximum U coordinate for the right eye.
   * @param maxRightV The maximum V coordinate for the right eye.
   */
  fun setLayerClip(
      id: Int,
      minLeftU: Float,
      minLeftV: Float,
      maxLeftU: Float,
      maxLeftV: Float,
      minRightU: Float = minLeftU,
      minRightV: Float = minLeftV,
      maxRightU: Float = maxLeftU,
      maxRightV: Float = maxLeftV
  ) =
      nativeSetLayerClip(
          handle,
          id,
          minLeftU,
          minLeftV,
          maxLeftU,
          maxLeftV,
          minRightU,
          minRightV,
          maxRightU,
          maxRightV)

  /**
   * Creates a new quad layer.
   * @param sceneSwapChain The scene swap chain.
   * @param dimW The width of the quad.
   * @param dimH The height of the quad.
   * @param pivotX The X pivot point.
   * @param pivotY The Y pivot point.
   * @param stereoMode The stereo mode.
   * @param sceneObject The scene object associated with the layer.
   * @return The ID of the created layer.
   */
  fun createQuadLayer(
      sceneSwapChain: SceneSwapchain,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject
  ) =
      nativeCreateQuadLayer(
          handle, sceneSwapChain.handle, dimW, dimH, pivotX, pivotY, stereoMode.ordinal, sceneObject.handle)

  /**
   * Creates a new cylinder layer.
   * @param sceneSwapChain The scene swap chain.
   * @param radius The radius of the cylinder.
   * @param centralAngle The central angle.
   * @param aspectRatio The aspect ratio.
   * @param pivotX The X pivot point.
   * @param pivotY The Y pivot point.
   * @param stereoMode The stereo mode.
   * @param sceneObject The scene object associated with the layer.
   * @return The ID of the created layer.
   */
  fun createCylinderLayer(
      sceneSwapChain: SceneSwapchain,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject
  ) =
      nativeCreateCylinderLayer(
          handle,
          sceneSwapChain.handle,
          radius,
          centralAngle,
          aspectRatio,
          pivotX,
          pivotY,
          stereoMode.ordinal,
          sceneObject.handle)

  /**
   * Creates a new equirectangular layer.
   * @param sceneSwapChain The scene swap chain.
   * @param radius The radius of the sphere.
   * @param centralHorizontalAngle The central horizontal angle.
   * @param upperVerticalAngle The upper vertical angle.
   * @param lowerVerticalAngle The lower vertical angle.
   * @param pivotX The X pivot point.
   * @param pivotY The Y pivot point.
   * @param stereoMode The stereo mode.
   * @param sceneObject The scene object associated with the layer.
   * @return The ID of the created layer.
   */
  fun createEquirectLayer(
      sceneSwapChain: SceneSwapchain,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: StereoMode,
      sceneObject: SceneObject
  ) =
      nativeCreateEquirectLayer(
          handle,
          sceneSwapChain.handle,
          radius,
          centralHorizontalAngle,
          upperVerticalAngle,
          lowerVerticalAngle,
          pivotX,
          pivotY,
          stereoMode.ordinal,
          sceneObject.handle)

  /**
   * Updates an existing quad layer.
   * @param id The layer ID.
   * @param dimW The width of the quad.
   * @param dimH The height of the quad.
   * @param pivotX The X pivot point.
   * @param pivotY The Y pivot point.
   * @param stereoMode The stereo mode.
   */
  fun updateQuadLayer(
      id: Int,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int
  ) = nativeUpdateQuadLayer(handle, id, dimW, dimH, pivotX, pivotY, stereoMode)

  /**
   * Updates an existing cylinder layer.
   * @param id The layer ID.
   * @param radius The radius of the cylinder.
   * @param centralAngle The central angle.
   * @param aspectRatio The aspect ratio.
   * @param pivotX The X pivot point.
   * @param pivotY The Y pivot point.
   * @param stereoMode The stereo mode.
   */
  fun updateCylinderLayer(
      id: Int,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int
  ) =
      nativeUpdateCylinderLayer(handle, id, radius, centralAngle, aspectRatio, pivotX, pivotY, stereoMode)

  /**
   * Updates an existing equirectangular layer.
   * @param id The layer ID.
   * @param radius The radius of the sphere.
   * @param centralHorizontalAngle The central horizontal angle.
   * @param upperVerticalAngle The upper vertical angle.
   * @param lowerVerticalAngle The lower vertical angle.
   * @param pivotX The X pivot point.
   * @param pivotY The Y pivot point.
   * @param stereoMode The stereo mode.
   */
  fun updateEquirectLayer(
      id: Int,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int
  ) =
      nativeUpdateEquirectLayer(
          handle,
          id,
          radius,
          centralHorizontalAngle,
          upperVerticalAngle,
          lowerVerticalAngle,
          pivotX,
          pivotY,
          stereoMode)

  /**
   * Adds a scene object to the scene.
   * @param ro The scene object to add.
   */
  fun addObject(ro: SceneObject) {
    // Objects are keyed by native handle. Adding a second object with the same handle replaces the
    // first in the registry without destroying it.
    sceneObjects_[ro.handle] = ro
  }

  /**
   * Removes a scene object from the scene.
   * @param ro The scene object to remove.
   */
  fun removeObject(ro: SceneObject) {
    // This only unregisters the object from input routing and lookups. The object is not
    // destroyed.
    sceneObjects_.remove(ro.handle)
  }

  /**
   * Removes a scene object from the scene and, if it was the object registered under its handle,
   * calls [SceneObject.destroy] on it.
   *
   * @param ro The SceneObject to destroy and remove
   * @see removeObject If you only want to remove a SceneObject from the scene context
   */
  fun destroyObject(ro: SceneObject) {
    val destroyed = sceneObjects_.remove(ro.handle)
    // Destruction happens only when the object removed under this handle is this exact instance.
    // An unregistered object, or a different object sharing the handle, is not destroyed.
    if (destroyed === ro && destroyed != null) {
      ro.destroy()
    }
  }

  /**
   * Checks if a scene object is in the scene.
   * @param ro The scene object to check.
   * @return True if the scene object is in the scene, false otherwise.
   */
  fun hasObject(ro: SceneObject): Boolean {
    return sceneObjects_.containsKey(ro.handle)
  }

  /**
   * Handles input when no intersection is found.
   * @param sourceOfInput The entity that initiated the input.
   * @param changedIn The buttons that changed state.
   * @param buttonState The current state of all buttons.
   */
  fun onNoIntersectionInput(sourceOfInput: Entity, changedIn: Int, buttonState: Int) {
    // Focus is cleared only when no click button is held, so a drag that leaves every object keeps
    // its focus until release.
    val buttonClicked = (ButtonBits.AllButtonClickMask and buttonState) != 0
    if (!buttonClicked && lastFocusedSceneObject_.containsKey(sourceOfInput)) {
      // The object is queued for resolveInput as well as stopped, so it still gets its resolve
      // pass in this frame.
      lastFocusedSceneObject_[sourceOfInput]?.let { unresolvedInputSceneObjects_.add(it) }
      lastFocusedSceneObject_[sourceOfInput]?.let { onInputStop_ ->
        onInputStop_.stopInput(sourceOfInput, lastClicked_[sourceOfInput]!!)
      }
      lastFocusedSceneObject_.remove(sourceOfInput)
    }
  }

  /**
   * Handles input events.
   * @param hitInfo Information about the hit location.
   * @param sourceOfInput The entity that initiated the input.
   * @param changedIn The buttons that changed state.
   * @param buttonState The current state of all buttons.
   * @return True if the input was handled, false otherwise.
   */
  fun onInput(hitInfo: HitInfo, sourceOfInput: Entity, changedIn: Int, buttonState: Int): Boolean {
    // The click mask keeps only click bits. buttonsChanging marks press or release edges, and
    // buttonClicked marks buttons currently held.
    val buttonsChanging = (ButtonBits.AllButtonClickMask and changedIn)
    val buttonClicked = (ButtonBits.AllButtonClickMask and buttonState)
    // The timestamp is recorded the first time a source is seen and on every press edge. A release
    // does not update it, so the value is always the time of the latest press. Because it is set
    // before any focus is stored, the !! reads below and in onNoIntersectionInput always find an
    // entry.
    if (!lastClicked_.containsKey(sourceOfInput) ||
        (buttonsChanging != 0 && buttonClicked != 0)) {
      lastClicked_[sourceOfInput] = SystemClock.uptimeMillis()
    }
    var iSceneObject = sceneObjects_[hitInfo.sceneObjectHandle]
    val lastFocus = lastFocusedSceneObject_[sourceOfInput]
    var ret = false
    var retMaybe: Boolean? = null
    var shouldOnInputGet = false

    // This detects if the button is being held down; the input keeps going to the last focused
    // object as long as it is still in the scene.
    if (buttonsChanging == 0 && buttonClicked != 0) {
      val nilFocusObject = lastFocusedSceneObject_[sourceOfInput]
      if (nilFocusObject != null && sceneObjects_[nilFocusObject.handle] != null) {
        lastFocus?.let { ret = it.onInput(hitInfo, sourceOfInput, changedIn, buttonState, lastClicked_[sourceOfInput]!!) }
        lastFocus?.let { unresolvedInputSceneObjects_.add(it) }
      }
      return ret
    }
    // Stop the last object if it is not the same as the current object
    if ((iSceneObject == null && lastFocus != null) ||
        (iSceneObject != null && lastFocus == null) ||
        (iSceneObject != null && lastFocus != null && iSceneObject != lastFocus)) {
      lastFocus?.let { it.stopInput(sourceOfInput, lastClicked_[sourceOfInput]!!) }
      lastFocus?.let { unresolvedInputSceneObjects_.add(it) }
    }
    // Only send input if we have a scene object under the cursor
    if (iSceneObject != null) {
      // Because onInput returns a non-null Boolean, retMaybe is always set whenever
      // shouldOnInputGet is true.
      retMaybe = iSceneObject.onInput(hitInfo, sourceOfInput, changedIn, buttonState, lastClicked_[sourceOfInput]!!)
      shouldOnInputGet = true
    }
    // Queue the current object for input resolution
    if (iSceneObject != null) {
      unresolvedInputSceneObjects_.add(iSceneObject)
    }
    // A null hit is stored too, so the source keeps an entry whose value is null. Later ?.let
    // calls skip it.
    lastFocusedSceneObject_[sourceOfInput] = iSceneObject
    return (if (shouldOnInputGet) retMaybe!! else false)
  }
  /**
   * Resolves any pending input operations.
   * This should be called after all input events have been processed.
   */
  fun resolveInput() {
    // Each queued object resolves once, and then the queue is emptied for the next batch of input
    // events.
    for (sceneObject in unresolvedInputSceneObjects_) {
      sceneObject.resolveInput()
    }
    unresolvedInputSceneObjects_.clear()
  }

  /**
   * Handles the start of a click event.
   * @param hitInfo Information about the hit location.
   * @param sourceOfInput The entity that initiated the input.
   */
  fun onClickDown(hitInfo: HitInfo, sourceOfInput: Entity) {
    val sceneObject = sceneObjects_[hitInfo.sceneObjectHandle]
    sceneObject?.onClickDown(hitInfo, sourceOfInput)
  }

  /**
   * Handles the end of a click event.
   * @param hitInfo Information about the hit location.
   * @param sourceOfInput The entity that initiated the input.
   */
  fun onClick(hitInfo: HitInfo, sourceOfInput: Entity) {
    val sceneObject = sceneObjects_[hitInfo.sceneObjectHandle]
    sceneObject?.onClick(hitInfo, sourceOfInput)
  }

  /**
   * Handles the start of a hover event.
   * @param sceneObjectHandle The handle of the scene object being hovered.
   * @param sourceOfInput The entity that initiated the hover.
   */
  fun onHoverStart(sceneObjectHandle: Long, sourceOfInput: Entity) {
    val sceneObject = sceneObjects_[sceneObjectHandle]
    sceneObject?.onHoverStart(sourceOfInput)
  }

  /**
   * Handles the end of a hover event.
   * @param sceneObjectHandle The handle of the scene object being hovered.
   * @param sourceOfInput The entity that initiated the hover.
   */
  fun onHoverStop(sceneObjectHandle: Long, sourceOfInput: Entity) {
    val sceneObject = sceneObjects_[sceneObjectHandle]
    sceneObject?.onHoverStop(sourceOfInput)
  }

  /**
   * Gets the current view origin.
   * @return A Vector3 representing the current view origin.
   */
  fun getViewOrigin(): Vector3 = Vector3(lastViewOriginX, lastViewOriginY, lastViewOriginZ)

  /**
   * Sets the view origin, keeping the current viewer yaw as rotation.
   * @param x The X coordinate of the view origin.
   * @param y The Y coordinate of the view origin.
   * @param z The Z coordinate of the view origin.
   */
  fun setViewOrigin(x: Float, y: Float, z: Float) {
    lastViewOriginX = x
    lastViewOriginY = y
    lastViewOriginZ = z
    // With no rotation given, the viewer's current yaw becomes the origin rotation, so the facing
    // is kept. This costs a native pose query on every call.
    lastViewOriginDegRotation = getViewerPose().q.toEuler().y
    nativeSetViewOrigin(handle, x, y, z, lastViewOriginDegRotation)
  }

  /**
   * Sets the view origin with rotation.
   * @param x The X coordinate of the view origin.
   * @param y The Y coordinate of the view origin.
   * @param z The Z coordinate of the view origin.
   * @param degRotation The rotation around the Y-axis in degrees.
   */
  fun setViewOrigin(x: Float, y: Float, z: Float, degRotation: Float) {
    lastViewOriginX = x
    lastViewOriginY = y
    lastViewOriginZ = z
    lastViewOriginDegRotation = degRotation
    nativeSetViewOrigin(handle, x, y, z, degRotation)
  }

  /**
   * Updates the view origin based on movement and rotation.
   * @param deltaMove The amount to move forward/backward.
   * @param deltaRotation The amount to rotate around the Y-axis.
   */
  fun updateViewOrigin(deltaMove: Float, deltaRotation: Float) {
    // The new origin starts from the viewer's current position and yaw, not the stored origin.
    // Only the height is kept from the stored origin. For example, with yaw 0, deltaRotation 90
    // and deltaMove 0.5, the angle is π/2, so x grows by 0.5 and z by 0.
    val currentOrigin = getViewOrigin()
    val viewerPose = getViewerPose()
    val newRotation = viewerPose.q.toEuler().y + deltaRotation
    val radians = Math.toRadians(newRotation.toDouble())
    // Sine drives x and cosine drives z, so a yaw of 0 moves along +z.
    val x = viewerPose.t.x + (sin(radians) * deltaMove).toFloat()
    val y = currentOrigin.y
    val z = viewerPose.t.z + (cos(radians) * deltaMove).toFloat()
    setViewOrigin(x, y, z, newRotation)
  }

  /** returns the rotation of the scene in degrees around the Y axis. */
  fun getViewSceneRotation(): Float = lastViewOriginDegRotation

  /**
   * Sets the lighting environment for the scene.
   * @param ambientColor The ambient light color.
   * @param sunColor The sun light color.
   * @param sunDirection The direction of the sun light.
   * @param environmentIntensity The intensity of the environment.
   */
  fun setLightingEnvironment(
      ambientColor: Vector3,
      sunColor: Vector3,
      sunDirection: Vector3,
      environmentIntensity: Float = 1f
  ) {
    nativeSetLightingEnvironment(
        handle,
        ambientColor.x,
        ambientColor.y,
        ambientColor.z,
        sunColor.x,
        sunColor.y,
        sunColor.z,
        sunDirection.x,
        sunDirection.y,
        sunDirection.z,
        environmentIntensity)
  }

  /**
   * Enables or disables passthrough for the scene.
   * @param enabled true to enable passthrough, false to disable.
   */
  fun enablePassthrough(enabled: Boolean) {
    nativeEnablePassthrough(handle, enabled)
  }

  /**
   * Enables or disables hole punching for the scene.
   * @param enabled true to enable hole punching, false to disable.
   */
  fun enableHolePunching(enabled: Boolean) {
    nativeEnableHolePunching(handle, enabled)
  }

  /**
   * Draws a debug line in the scene.
   * @param from The starting point of the line.
   * @param to The ending point of the line.
   * @param color The color of the line.
   * @param displayCount The duration to display the line.
   */
  fun drawDebugLine(from: Vector3, to: Vector3, color: Color, displayCount: Int) {
    // The single color is passed as both the start and end color, so the line is uniform.
    nativeDrawDebugLine(
        handle,
        from.x,
        from.y,
        from.z,
        to.x,
        to.y,
        to.z,
        color.toArgb(),
        color.toArgb(),
        displayCount)
  }

  /**
   * Draws a debug line in the scene with different start and end colors.
   * @param from The starting point of the line.
   * @param to The ending point of the line.
   * @param startColor The color at the start of the line.
   * @param endColor The color at the end of the line.
   * @param displayCount The duration to display the line.
   */
  fun drawDebugLine(
      from: Vector3,
      to: Vector3,
      startColor: Color,
      endColor: Color,
      displayCount: Int
  ) {
    nativeDrawDebugLine(
        handle,
        from.x,
        from.y,
        from.z,
        to.x,
        to.y,
        to.z,
        startColor.toArgb(),
        endColor.toArgb(),
        displayCount)
  }

  /**
   * Updates the image-based lighting environment.
   * @param envFilename The filename of the environment map asset.
   */
  fun updateIBLEnvironment(envFilename: String) {
    nativeUpdateIBLEnvironment(handle, envFilename)
  }

  /**
   * Sets a global attribute for the scene.
   * @param name The name of the attribute.
   * @param value The value of the attribute as a Vector4.
   */
  fun setGlobalAttribute(name: String, value: Vector4) =
      nativeSetGlobalAttributeVector4(handle, name, value.x, value.y, value.z, value.w)

  /**
   * Clears a global attribute from the scene.
   * @param name The name of the attribute to clear.
   */
  fun clearGlobalAttribute(name: String) = nativeClearGlobalAttribute(handle, name)

  /** Clears all global attributes from the scene. */
  fun clearAllGlobalAttributes() = nativeClearAllGlobalAttributes(handle)

  /**
   * Plays a sound at a specific position in the scene.
   * @param soundAsset The sound asset to play.
   * @param position The position in the scene where the sound should be played.
   * @param volume The volume of the sound.
   */
  fun playSound(soundAsset: SceneAudioAsset, position: Vector3, volume: Float = 1f) =
      nativePlaySpatialSceneAudio(
          handle, null, soundAsset.handle, volume, position.x, position.y, position.z, false)

  /**
   * Plays a sound asset at an entity's position.
   *
   * @param soundfile The sound asset to play.
   * @param entity The entity whose position will be used to play the sound
   * @param volume The volume of the sound.
   */
  fun playSound(
      soundfile: SceneAudioAsset,
      entity: Entity,
      volume: Float = 1f,
  ) {
    // The entity id is passed instead of a position, so the sound source follows the entity
    // natively.
    nativePlaySpatialSceneAudio(handle, null, soundfile.handle, volume, entity.id, false)
  }

  /**
   * Plays a sound asset at a entity's position on the specified channel.
   *
   * @param soundfile The sound asset to play
   * @param entity The entity whose position will be used to play the sound
   * @param volume The volume of the sound.
   * @param channel The channel to play the sound on
   */
  fun playSound(
      soundfile: SceneAudioAsset,
      entity: Entity,
      volume: Float = 1f,
      channel: String,
  ) {
    nativePlaySpatialSceneAudio(handle, channel, soundfile.handle, volume, entity.id, false)
  }

  /**
   * Plays a sound.
   * @param soundAsset The sound asset to play.
   * @param volume The volume of the sound.
   */
  fun playSound(soundAsset: SceneAudioAsset, volume: Float = 1f) =
      nativePlaySceneAudio(handle, null, soundAsset.handle, volume, false)

  /**
   * Plays a background sound.
   * @param soundAsset The sound asset to play.
   * @param volume The volume of the sound.
   * @param looping Whether the sound should loop.
   */
  fun playBackgroundSound(soundAsset: SceneAudioAsset, volume: Float, looping: Boolean) =
      nativePlayBackgroundSceneAudio(handle, soundAsset.handle, volume, looping)

  /** Stops the currently playing background sound. */
  fun stopBackgroundSound() = nativeStopBackgroundSound(handle)

  /**
   * Stops a sound on a specific channel.
   * @param channel The audio channel to stop.
   */
  fun stopSound(channel: String) = nativeStopSound(handle, channel)

  /**
   * Enables or disables audio in the scene.
   * @param enabled Whether audio should be enabled.
   */
  fun setAudioEnabled(enabled: Boolean) = nativeSetAudioEnabled(handle, enabled)

  /**
   * Sets whether the audio is focused.
   * @param focused Whether the audio should be focused.
   */
  internal fun setAudioFocused(focused: Boolean) = nativeSetAudioFocused(handle, focused)

  /**
   * Sets the reference space for the scene.
   * @param space The reference space to set.
   */
  fun setReferenceSpace(space: ReferenceSpace) = nativeSetReferenceSpace(handle, space.space)

  /** Resets the session start pose. */
  fun resetSessionStartPose() = nativeResetSessionStartPose(handle)

  /**
   * Gets the session start pose.
   * @return The session start pose.
   */
  fun getSessionStartPose(): Pose = nativeGetSessionStartPose(handle)

  /**
   * Sets the passthrough LUT (Look-Up Table).
   * @param lut The passthrough LUT to set.
   */
  fun setPassthroughLUT(lut: Lut?) = nativeSetPassthroughLut(handle, lut?.table)

  /**
   * Performs a line segment intersection test.
   * @param from The starting point of the line segment.
   * @param to The ending point of the line segment.
   * @return Information about the intersection point, or null if no data model is available.
   */
  fun lineSegmentIntersect(from: Vector3, to: Vector3): HitInfo? {
    val dm = EntityContext.getDataModel()
    // With no data model there is nothing to test against, so this returns null without calling
    // native code.
    if (dm == null) {
      return null
    }
    return nativeLineSegmentIntersect(
        handle, dm.handle, from.x, from.y, from.z, to.x, to.y, to.z)
  }

  /**
   * Performs a ray-arc intersection test.
   * @param from The starting point of the ray.
   * @param forward The direction of the ray.
   * @param gravity The gravity vector affecting the arc.
   * @param steps The number of steps to use in the simulation.
   * @param color The color of the debug visualization (optional).
   * @return Information about the intersection point, or null if no data model is available.
   */
  @OptIn(SpatialSDKExperimentalAPI::class)
  fun rayArcIntersect(
      from: Vector3,
      forward: Vector3,
      gravity: Vector3,
      steps: Int,
      color: Color = Color.valueOf(0)
  ): HitInfo? {
    val dm = EntityContext.getDataModel()
    // Same rule as lineSegmentIntersect: with no data model, no native call is made and the result
    // is null.
    if (dm == null) {
      return null
    }
    return nativeRayArcIntersect(
        handle,
        dm.handle,
        from.x,
        from.y,
        from.z,
        forward.x,
        forward.y,
        forward.z,
        gravity.x,
        gravity.y,
        gravity.z,
        steps,
        color.toArgb())
  }

  /** Runs the scene tick that handles scene data from the MR/Scene API. */
  fun tickMRScene() = nativeTickMRScene(handle)

  /**
   * Gets the room layout for an anchor in the space.
   * @param anchorHandle The handle of the anchor.
   * @return The room layout anchor information.
   */
  fun getSpaceRoomLayout(anchorHandle: Long): Anchor.RoomLayout =
      nativeGetSpaceRoomLayout(handle, anchorHandle)

  /**
   * Requests a scene capture.
   * @return CompletableFuture<Unit> The future you can use to listen for the end of the scene capture.
   */
  fun requestSceneCapture(): CompletableFuture<Unit> =
      nativeRequestSceneCapture(handle)

  /**
   * Gets the triangle mesh information for an anchor in the space.
   * @param anchorHandle The handle of the anchor.
   * @return The triangle mesh anchor information.
   */
  fun getSpaceTriangleMesh(anchorHandle: Long): Anchor.SpaceTriangleMesh =
      nativeGetSpaceTriangleMesh(handle, anchorHandle)

  /**
   * Discovers spaces based on the given fetch options.
   * @param fetchOptions The options for fetching spaces.
   * @return A future containing an array of anchors once the discovery is complete.
   */
  fun discoverSpaces(fetchOptions: Anchor.FetchOptions): CompletableFuture<Array<Anchor>> =
      nativeDiscoverSpaces(handle, fetchOptions)

  /**
   * Sets the status of a component for an anchor.
   * @param anchorHandle The handle of the anchor.
   * @param type The type of component to set.
   * @param enable Whether to enable or disable the component.
   * @param timeoutNs The timeout for the operation.
   */
  fun setSpaceComponentStatus(
      anchorHandle: Long,
      type: Anchor.SpaceComponentType,
      enable: Boolean,
      timeoutNs: Long = 0
  ): CompletableFuture<Void> =
      nativeSetSpaceComponentStatus(handle, anchorHandle, type, enable, timeoutNs)

  /**
   * Gets the UUID container for an anchor in the space.
   * @param anchorHandle The handle of the anchor.
   * @return An array of UUIDs.
   */
  fun getSpaceContainer(anchorHandle: Long): Array<UUID> = nativeGetSpaceContainer(handle, anchorHandle)

  /**
   * Gets the semantic labels for an anchor.
   * @param anchorHandle The handle of the anchor.
   * @return A list of semantic labels.
   */
  fun getAnchorSemanticLabels(anchorHandle: Long): List<String> {
    // The native side returns labels as one comma-joined string. The split does not trim, so any
    // spaces around commas stay in the labels.
    return nativeGetAnchorSemanticLabels(handle, anchorHandle).split(",")
  }

  /**
   * Gets the 3D bounding box information for an anchor.
   * @param anchorHandle The handle of the anchor.
   * @return The 3D bounding box information.
   */
  fun getAnchorBoundingBox3D(anchorHandle: Long): Bound3D =
      nativeGetAnchorBoundingBox3D(handle, anchorHandle)

  /**
   * Gets the 2D bounding box information for an anchor.
   * @param anchorHandle The handle of the anchor.
   * @return The 2D bounding box information.
   */
  fun getAnchorBoundingBox2D(anchorHandle: Long): Bound2D =
      nativeGetAnchorBoundingBox2D(handle, anchorHandle)

  /**
   * Gets the 2D boundary information for an anchor.
   * @param anchorHandle The handle of the anchor.
   * @return An array of Vector2 representing the 2D boundary.
   */
  fun getAnchorBoundary2D(anchorHandle: Long): Array<Vector2> =
      nativeGetAnchorBoundary2D(handle, anchorHandle)

  /**
   * Gets the pose of an anchor.
   * @param anchorHandle The handle of the anchor.
   * @return The pose of the anchor.
   */
  fun getAnchorPose(anchorHandle: Long): Pose = nativeGetAnchorPose(handle, anchorHandle)

  /** Queries for object anchors within the space. */
  internal fun queryAllObjectAnchors() {
    nativeQueryAllObjectAnchors(handle)
  }

  /** Queries for plane anchors within the space. */
  internal fun queryAllPlaneAnchors() {
    nativeQueryAllPlaneAnchors(handle)
  }

  /** Queries for all anchors within the space. */
  internal fun queryAllAnchors() {
    nativeQueryAllAnchors(handle)
  }

  internal fun isQueryAllAnchorsComplete(): Boolean {
    return nativeIsQueryAllAnchorsComplete(handle)
  }

  /**
   * Gets the number of anchors in the space.
   * @return The number of anchors.
   */
  internal fun getNumberOfAnchors(): Int = nativeGetNumberOfAnchors(handle)

  /**
   * Gets the semantic labels for an anchor by index.
   * @param index The index of the anchor.
   * @return The semantic labels as a string.
   */
  fun getAnchorSemanticLabels(index: Int): String {
    // Unlike the handle overload, this returns the raw comma-joined string without splitting it.
    return nativeGetAnchorSemanticLabels(handle, index)
  }

  /**
   * Gets the UUID of an anchor by index.
   * @param index The index of the anchor.
   * @return The UUID of the anchor.
   */
  internal fun getAnchorUUID(index: Int): String = nativeGetAnchorUUID(handle, index)

  /**
   * Gets the 3D bounding box information for an anchor by index.
   * @param index The index of the anchor.
   * @return The 3D bounding box information.
   */
  internal fun getAnchorBound3D(index: Int): Bound3D = nativeGetAnchorBound3D(handle, index)

  /**
   * Gets the 2D bounding box information for an anchor by index.
   * @param index The index of the anchor.
   * @return The 2D bounding box information.
   */
  internal fun getAnchorBound2D(index: Int): Bound2D = nativeGetAnchorBound2D(handle, index)

  /**
   * Gets the pose of an anchor by index.
   * @param index The index of the anchor.
   * @return The pose of the anchor.
   */
  fun getAnchorPose(index: Int): Pose = nativeGetAnchorPose(handle, index)

  /**
   * Creates a user anchor at the specified pose.
   * @param pose The pose where the anchor should be created.
   * @return The ID of the created anchor.
   */
  internal fun createUserAnchor(pose: Pose): Int =
      nativeCreateUserAnchor(
          handle, pose.t.x, pose.t.y, pose.t.z, pose.q.x, pose.q.y, pose.q.z, pose.q.w)

  /**
   * Deletes a user anchor.
   * @param anchorId The ID of the anchor to delete.
   */
  internal fun deleteUserAnchor(anchorId: Int) = nativeDeleteUserAnchor(handle, anchorId)

  /**
   * Processes queries for the scene.
   * @param dataModel The data model to use for processing queries.
   * @return True if queries were processed successfully, false otherwise.
   */
  fun processQueries(dataModel: DataModel): Boolean = nativeProcessQueries(handle, dataModel.handle)

  /**
   * Sets the backfill color for the scene.
   * @param color The color to use for backfill.
   */
  fun setBackfillColor(color: Color4) = nativeSetBackfillColor(handle, color.red, color.green, color.blue, color.alpha)

  /**
   * Sets the depth parameters for the scene.
   * @param minDepth The minimum depth.
   * @param maxDepth The maximum depth.
   */
  fun setDepthParams(minDepth: Float, maxDepth: Float) = nativeSetDepthParams(handle, minDepth, maxDepth)

  /**
   * Sets the virtual camera pose.
   * @param pose The pose to set the virtual camera to.
   */
  @OptIn(SpatialSDKExperimentalAPI::class)
  fun setVirtualCameraPose(pose: Pose) =
      nativeSetVirtualCameraPose(handle, pose.t.x, pose.t.y, pose.t.z, pose.q.w, pose.q.x, pose.q.y, pose.q.z)

  /**
   * Enables or disables the virtual camera.
   * @param enable Whether to enable the virtual camera.
   */
  @OptIn(SpatialSDKExperimentalAPI::class)
  fun enableVirtualCamera(enable: Boolean) = nativeEnableVirtualCamera(handle, enable)

  /**
   * Gets the eye offsets for the scene.
   * @return A pair of Vector3s representing the left and right eye offsets.
   */
  @SpatialSDKExperimentalAPI
  fun getEyeOffsets(): Pair<Vector3, Vector3> = nativeGetEyeOffsets(handle)

  /**
   * Gets the current viewer pose.
   * @return The current viewer pose.
   */
  fun getViewerPose(): Pose = nativeGetViewerPose(handle)

  /**
   * Gets the number of objects in the scene.
   * @return The number of objects in the scene.
   */
  fun getNumberOfObjects(): Int = sceneObjects_.size

  /**
   * Enables or disables MR plane tracking.
   * @param enabled Whether to enable MR plane tracking.
   */
  @OptIn(SpatialSDKExperimentalAPI::class)
  fun enableMrPlaneTracker(enabled: Boolean) = nativeEnableMrPlaneTracker(handle, enabled)

  /**
   * Sets the environment depth mode.
   * @param mode The depth mode to set.
   */
  @OptIn(SpatialSDKExperimentalAPI::class)
  fun setEnvironmentDepthMode(mode: EnvironmentDepthMode) {
    // Requesting the mode already in effect does nothing, and it is not re-sent to native code.
    // Because the field starts at OFF, an initial OFF request is a no-op.
    if (currentDepthMode != mode) {
      currentDepthMode = mode

      // Native depth stays on for both OCCLUSION and TEXTURE_ONLY. Only OFF disables it.
      nativeEnableEnvironmentDepth(handle, mode != EnvironmentDepthMode.OFF)

      when (mode) {
        EnvironmentDepthMode.OCCLUSION -> {
          // The occlusion quad is created once and reused. It is a 0.1 x 0.1 depth-only quad with
          // frustum culling disabled, so it is never culled by the view.
          if (depthMesh == null) {
            val m =
                SceneObject(
                    this,
                    SceneMesh.singleSidedQuad(0.1f, 0.1f, SceneMaterial.depthOnly(true)),
                    "depth",
                    null)
            depthMesh = m
            m.shouldFrustumCull(false)
          }
        }
        // Both non-occlusion modes release the quad and drop the reference, so the next switch to
        // OCCLUSION builds a new one.
        EnvironmentDepthMode.OFF,
        EnvironmentDepthMode.TEXTURE_ONLY -> {
          depthMesh?.let {
            destroyObject(it)
          }
          depthMesh = null
        }
      }
    }
  }

  /**
   * Enables or disables environment depth occlusion.
   * @param enabled Whether to enable depth occlusion.
   */
  @OptIn(SpatialSDKExperimentalAPI::class)
  fun enableEnvironmentDepth(enabled: Boolean) {
    // The boolean form only maps to OCCLUSION or OFF. TEXTURE_ONLY is reachable only through
    // setEnvironmentDepthMode.
    setEnvironmentDepthMode(
        if (enabled) EnvironmentDepthMode.OCCLUSION else EnvironmentDepthMode.OFF)
  }

  /**
   * Sets the preferred display rate.
   * @param rate The desired frame rate.
   * @return True if the display rate was set successfully, false otherwise.
   */
  fun setPreferredDisplayRate(rate: Float): Boolean {
    // The cached rate changes only on success, so a rejected request leaves the previous value
    // reported.
    val success = nativeSetPreferredDisplayRate(handle, rate)
    if (success) {
      displayRate = rate
    }
    return success
  }

  /**
   * Requests an exact display rate.
   * @param rate The desired frame rate.
   * @return True if the display rate was set successfully, false otherwise.
   */
  fun requestExactDisplayRate(rate: Float): Boolean {
    // This shares the same cache as setPreferredDisplayRate, so whichever call succeeded last is
    // what gets reported.
    val success = nativeSetExactDisplayRate(handle, rate)
    if (success) {
      displayRate = rate
    }
    return success
  }

  /**
   * Gets the confirmed frame rate.
   * @return The confirmed frame rate.
   */
  fun getConfirmedFrameRate(): Float = displayRate

  /**
   * Checks if system passthrough is enabled.
   * @return True if system passthrough is enabled, false otherwise.
   */
  fun isSystemPassthroughEnabled(): Boolean = isSystemPassthroughEnabled_

  /**
   * Loads a mesh from a render model in the system.
   *
   * @param path The path of the render model.
   * @return The loaded SceneMesh, or null if loading failed.
   */
  fun loadRenderModelMesh(path: String): SceneMesh? {
    val meshHandle = nativeLoadRenderModelMesh(handle, path)
    // A zero handle is how the native side reports a failed load.
    if (meshHandle == 0L) {
      return null
    }
    return SceneMesh(meshHandle)
  }

  /**
   * Gets the time-synchronized pose of a hand/controller.
   *
   * @param isLeftHandle If true, returns the pose for the left hand/controller; if false, for the
   *   right.
   * @param time The time at which to compute the pose.
   * @return The pose of the hand/controller at the specified time.
   */
  @SpatialSDKExperimentalAPI
  fun getControllerPoseAtTime(isLeftHandle: Boolean, time: Long): ControllerPose {
    return nativeGetControllerPoseAtTime(handle, isLeftHandle, time)
  }

  /** Reloads the given vertex and fragment shaders from the base directory. */
  @SpatialSDKExperimentalAPI
  fun reloadShaders(
      baseDir: String,
      vertexShaders: List<String>,
      fragmentShaders: List<String>
  ) {
    nativeReloadShaders(
        handle,
        baseDir,
        vertexShaders.toTypedArray(),
        fragmentShaders.toTypedArray())
  }

  /**
   * see ColorSpace definition.
   *
   * @param colorSpace
   */
  @SpatialSDKExperimentalAPI
  fun setColorSpace(colorSpace: ColorSpace) {
    // The native result is Unit, so returning it is the same as a plain call.
    return nativeSetColorSpace(handle, colorSpace.value)
  }

  /**
   * Returns the name of the graphics runtime used by the OpenXR instance.
   *
   * @return A [GraphicsRuntimeName] representing the name of the graphics runtime.
   */
  @SpatialSDKExperimentalAPI
  fun getRuntimeName(): GraphicsRuntimeName {
    // The native side returns an integer code, which fromValue maps to the enum.
    return GraphicsRuntimeName.fromValue(nativeGetRuntimeName(handle))
  }

  /**
   * Retrieves the OpenXR XrInstance handle associated with the
   * current session.
   *
   * @return The handle of the OpenXR XrInstance.
   */
  @SpatialSDKExperimentalAPI
  fun getOpenXrInstanceHandle(): Long = nativeGetOpenXrInstanceHandle(handle)

  /**
   * Retrieves the OpenXR XrSession handle associated with the
   * current session.
   *
   * @return The handle of the OpenXR XrSession.
   */
  @SpatialSDKExperimentalAPI
  fun getOpenXrSessionHandle(): Long = nativeGetOpenXrSessionHandle(handle)

  /**
   * Retrieves the OpenXR xrGetInstanceProcAddr function pointer associated with the
   * current session.
   *
   * @return The function pointer to xrGetInstanceProcAddr
   */
  @SpatialSDKExperimentalAPI
  fun getOpenXrGetInstanceProcAddrHandle(): Long = nativeGetOpenXrGetInstanceProcAddrHandle(handle)

  /**
   * Every native entry point takes the app pointer from handle as its first argument.
   */
  private external fun nativeSetLayerFilters(appPtr_: Long, id: Int, filters: Int)

  private external fun nativeSetSecureLayers(appPtr_: Long, secureLayers: Boolean)

  private external fun nativeSetSkipRender(appInst: Long, skipRender: Boolean)

  private external fun nativeSetGlobalTransformScale(appInst: Long, scaleX: Float, scaleY: Float, scaleZ: Float)

  private external fun nativeSetLayerSecure(appPtr_: Long, id: Int, secureLayer: Boolean)

  private external fun nativeRemoveLayer(appPtr_: Long, id: Int)

  private external fun nativeSetLayerScale(appPtr_: Long, id: Int, x: Float, y: Float, z: Float)

  private external fun nativeSetLayerColorScaleBias(
      appPtr_: Long,
      id: Int,
      scaleR: Float,
      scaleG: Float,
      scaleB: Float,
      scaleA: Float,
      biasR: Float,
      biasG: Float,
      biasB: Float,
      biasA: Float
  )

  private external fun nativeSetLayerAlphaBlend(
      appPtr_: Long,
      id: Int,
      srcFactorColor: Int,
      dstFactorColor: Int,
      srcFactorAlpha: Int,
      dstFactorAlpha: Int
  )

  private external fun nativeSetLayerZIndex(appPtr_: Long, id: Int, zIndex: Int)

  private external fun nativeSetLayerClip(
      appPtr_: Long,
      id: Int,
      minLeftU: Float,
      minLeftV: Float,
      maxLeftU: Float,
      maxLeftV: Float,
      minRightU: Float,
      minRightV: Float,
      maxRightU: Float,
      maxRightV: Float
  )

  private external fun nativeCreateQuadLayer(
      appPtr_: Long,
      sceneSwapChain: Long,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long
  ): Int

  private external fun nativeCreateCylinderLayer(
      appPtr_: Long,
      sceneSwapChain: Long,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long
  ): Int

  private external fun nativeCreateEquirectLayer(
      appPtr_: Long,
      sceneSwapChain: Long,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int,
      sceneObject: Long
  ): Int

  private external fun nativeUpdateQuadLayer(
      appPtr_: Long,
      id: Int,
      dimW: Float,
      dimH: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int
  )

  private external fun nativeUpdateCylinderLayer(
      appPtr_: Long,
      id: Int,
      radius: Float,
      centralAngle: Float,
      aspectRatio: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int
  )

  private external fun nativeUpdateEquirectLayer(
      appPtr_: Long,
      id: Int,
      radius: Float,
      centralHorizontalAngle: Float,
      upperVerticalAngle: Float,
      lowerVerticalAngle: Float,
      pivotX: Float,
      pivotY: Float,
      stereoMode: Int
  )

  private external fun nativeSetViewOrigin(
      nativeInstance: Long,
      originX: Float,
      originY: Float,
      originZ: Float,
      originDegRotation: Float
  )

  private external fun nativeSetAudioEnabled(nativeInstance: Long, audioEnabled: Boolean)

  private external fun nativeSetAudioFocused(nativeInstance: Long, audioFocused: Boolean)

  private external fun nativePlaySpatialSceneAudio(
      nativeInstance: Long,
      channel: String?,
      soundfileHandle: Long,
      volume: Float,
      x: Float,
      y: Float,
      z: Float,
      looping: Boolean
  )

  private external fun nativePlaySpatialSceneAudio(
      nativeInstance: Long,
      channel: String?,
      soundfileHandle: Long,
      volume: Float,
      entID: Long,
      looping: Boolean
  )

  private external fun nativePlaySceneAudio(
      nativeInstance: Long,
      channel: String?,
      soundfileHandle: Long,
      volume: Float,
      looping: Boolean
  )

  private external fun nativePlayBackgroundSceneAudio(
      nativeInstance: Long,
      soundfile: Long,
      volume: Float,
      looping: Boolean
  )

  private external fun nativeStopBackgroundSound(nativeInstance: Long)

  private external fun nativeStopSound(nativeInstance: Long, channel: String)

  private external fun nativeSetReferenceSpace(nativeInstance: Long, space: Int)

  private external fun nativeResetSessionStartPose(nativeInstance: Long)

  private external fun nativeGetSessionStartPose(nativeInstance: Long): Pose

  private external fun nativeUpdateIBLEnvironment(nativeInstance: Long, envFilename: String)

  private external fun nativeDrawDebugLine(
      nativeInstance: Long,
      fromX: Float,
      fromY: Float,
      fromZ: Float,
      toX: Float,
      toY: Float,
      toZ: Float,
      startColor: Int,
      endColor: Int,
      displayCount: Int
  )

  private external fun nativeSetGlobalAttributeVector4(
      nativeInstance: Long,
      name: String,
      x: Float,
      y: Float,
      z: Float,
      w: Float
  )

  private external fun nativeClearGlobalAttribute(nativeInstance: Long, name: String)

  private external fun nativeClearAllGlobalAttributes(nativeInstance: Long)

  private external fun nativeLineSegmentIntersect(
      nativeInstance: Long,
      dataModel: Long,
      fromX: Float,
      fromY: Float,
      fromZ: Float,
      toX: Float,
      toY: Float,
      toZ: Float
  ): HitInfo

  private external fun nativeRayArcIntersect(
      nativeInstance: Long,
      dataModel: Long,
      fromX: Float,
      fromY: Float,
      fromZ: Float,
      toX: Float,
      toY: Float,
      toZ: Float,
      gX: Float,
      gY: Float,
      gZ: Float,
      steps: Int,
      color: Int
  ): HitInfo

  private external fun nativeSetLightingEnvironment(
      nativeInstance: Long,
      ambientColorR: Float,
      ambientColorG: Float,
      ambientColorB: Float,
      sunColorR: Float,
      sunColorG: Float,
      sunColorB: Float,
      sunDirectionX: Float,
      sunDirectionY: Float,
      sunDirectionZ: Float,
      environmentIntensity: Float
  )

  private external fun nativeEnablePassthrough(nativeInstance: Long, enabled: Boolean)

  private external fun nativeEnableHolePunching(nativeInstance: Long, enabled: Boolean)

  private external fun nativeSetPassthroughLut(nativeInstance: Long, table: IntArray?)

  private external fun nativeTickMRScene(nativeInstance: Long)

  private external fun nativeGetSpaceRoomLayout(
      nativeInstance: Long,
      anchor: Long
  ): Anchor.RoomLayout

  private external fun nativeRequestSceneCapture(nativeInstance: Long): CompletableFuture<Unit>

  private external fun nativeGetSpaceTriangleMesh(
      nativeInstance: Long,
      anchor: Long
  ): Anchor.SpaceTriangleMesh

  private external fun nativeDiscoverSpaces(
      nativeInstance: Long,
      fetchOptions: Anchor.FetchOptions
  ): CompletableFuture<Array<Anchor>>

  private external fun nativeSetSpaceComponentStatus(
      nativeInstance: Long,
      anchor: Long,
      componentType: Anchor.SpaceComponentType,
      status: Boolean,
      timeoutNs: Long
  ): CompletableFuture<Void>

  private external fun nativeGetSpaceContainer(nativeInstance: Long, anchor: Long): Array<UUID>

  private external fun nativeGetAnchorSemanticLabels(nativeInstance: Long, anchor: Long): String

  private external fun nativeGetAnchorBoundingBox3D(nativeInstance: Long, anchor: Long): Bound3D

  private external fun nativeGetAnchorBoundingBox2D(nativeInstance: Long, anchor: Long): Bound2D

  private external fun nativeGetAnchorBoundary2D(
      nativeInstance: Long,
      anchor: Long
  ): Array<Vector2>

  private external fun nativeGetAnchorPose(nativeInstance: Long, anchor: Long): Pose

  private external fun nativeQueryAllObjectAnchors(nativeInstance: Long)

  private external fun nativeQueryAllPlaneAnchors(nativeInstance: Long)

  private external fun nativeQueryAllAnchors(nativeInstance: Long)

  private external fun nativeIsQueryAllAnchorsComplete(nativeInstance: Long): Boolean

  private external fun nativeGetNumberOfAnchors(nativeInstance: Long): Int

  private external fun nativeGetAnchorSemanticLabels(nativeInstance: Long, index: Int): String

  private external fun nativeGetAnchorUUID(nativeInstance: Long, index: Int): String

  private external fun nativeGetAnchorBound3D(nativeInstance: Long, index: Int): Bound3D

  private external fun nativeGetAnchorBound2D(nativeInstance: Long, index: Int): Bound2D

  private external fun nativeGetAnchorPose(nativeInstance: Long, index: Int): Pose

  private external fun nativeCreateUserAnchor(
      nativeInstance: Long,
      posePosX: Float,
      posePosY: Float,
      posePosZ: Float,
      poseQuatX: Float,
      poseQuatY: Float,
      poseQuatZ: Float,
      poseQuatW: Float
  ): Int

  private external fun nativeDeleteUserAnchor(nativeInstance: Long, id: Int)

  private external fun nativeProcessQueries(nativeInstance: Long, dm: Long): Boolean

  private external fun nativeSetBackfillColor(
      nativeInstance: Long,
      r: Float,
      g: Float,
      b: Float,
      a: Float
  )

  private external fun nativeSetDepthParams(nativeInstance: Long, minD: Float, maxD: Float)

  private external fun nativeSetVirtualCameraPose(
      nativeInstance: Long,
      posePosX: Float,
      posePosY: Float,
      posePosZ: Float,
      poseQuatW: Float,
      poseQuatX: Float,
      poseQuatY: Float,
      poseQuatZ: Float
  )

  private external fun nativeEnableVirtualCamera(nativeInstance: Long, enabled: Boolean)

  private external fun nativeEnableMrPlaneTracker(nativeInstance: Long, enabled: Boolean)

  private external fun nativeGetEyeOffsets(nativeInstance: Long): Pair<Vector3, Vector3>

  private external fun nativeGetViewerPose(nativeInstance: Long): Pose

  private external fun nativeEnableEnvironmentDepth(nativeInstance: Long, enabled: Boolean)

  private external fun nativeSetPreferredDisplayRate(nativeInstance: Long, frameRate: Float): Boolean

  private external fun nativeSetExactDisplayRate(nativeInstance: Long, frameRate: Float): Boolean

  private external fun nativeIsSystemPassthroughEnabled(nativeInstance: Long): Boolean

  private external fun nativeLoadRenderModelMesh(
      nativeInstance: Long,
      filename: String
  ): Long

  private external fun nativeSetBodyTrackingJointSet(nativeInstance: Long, jointSet: Int)

  private external fun nativeSetBodyTrackingFidelity(nativeInstance: Long, fidelity: Int)

  private external fun nativeUpdateBodyTrackingBuffersAtTime(
      nativeInstance: Long,
      jointsBuffer: ByteBuffer,
      skeletonBuffer: ByteBuffer,
      time: Long
  ): Boolean

  private external fun nativeGetSkeletonChangedCount(nativeInstance: Long): Int

  private external fun nativeGetBodyJointCount(nativeInstance: Long): Int

  private external fun nativeGetControllerPoseAtTime(
      nativeInstance: Long,
      isLeftHandle: Boolean,
      time: Long
  ): ControllerPose

  private external fun nativeReloadShaders(
      nativeInstance: Long,
      baseDirectory: String,
      vertexShaderNames: Array<String>,
      fragmentShaderNames: Array<String>
  )

  private external fun nativeSetColorSpace(nativeInstance: Long, colorSpace: Int)

  private external fun nativeGetRuntimeName(nativeInstance: Long): Int

  private external fun nativeGetOpenXrInstanceHandle(nativeInstance: Long): Long

  private external fun nativeGetOpenXrSessionHandle(nativeInstance: Long): Long

  private external fun nativeGetOpenXrGetInstanceProcAddrHandle(nativeInstance: Long): Long
}
