package com.meta.spatial.isdk

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.Crop
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SortOrder
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.ControllerType
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.ScaleSystem
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import com.meta.spatial.toolkit.getAbsoluteTransform
import kotlin.math.min

/**
 * Resizes panels that carry [IsdkPanelResize] by dragging their corner handles.
 *
 * For each panel with resize enabled, an interactable observer is registered with [IsdkSystem].
 * A controller trigger press or a ray Select on a resize corner begins a drag; Unselect/Cancel
 * ends it, and for controllers [pollControllerEndResize] ends it once the trigger is released.
 *
 * Resize modes are driven by [IsdkPanelResize.resizeMode] on a per-entity basis:
 * - [ResizeMode.Relayout]: the scale is capped at the start scale, the clip effect and handle
 *   outsets are updated every tick, and the panel is resized in pixels when the drag ends.
 * - [ResizeMode.Simple]: the computed scale is applied directly.
 *
 * Vector math uses [MathUtils.Resize].
 */
class IsdkResizeSystem : SystemBase() {
  /** Shared drag state during an active resize drag (all mutable tracking fields). */
  private data class ResizeDragState(
      var targetDimensions: Vector2 = Vector2(0f, 0f),
      var computedDimensions: Vector2 = Vector2(0f, 0f),
      var computedScale: Vector3 = Vector3(1f, 1f, 1f),
      var lastUpdateTimeMillis: Long = 0L,
  )

  /** Active resize drag context. */
  private data class ResizeSession(
      val corner: HandleSegmentType,
      val interactorEntity: Entity,
      val isController: Boolean,
      val resizeMode: ResizeMode,
      val startSnapshot: ResizeStartSnapshot,
      val dragState: ResizeDragState,
      val panelSceneObject: SceneObject,
      val meshOverlay: SceneObject?,
      val relayoutResources: RelayoutRenderingResources?,
  )

  companion object {
    private const val TAG = "IsdkResizeSystem"
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.PANEL, "IsdkResizeSystem")
  }

  /**
   * Insertion order is kept, so sessions are updated and polled in the order their drags began.
   */
  private val activeResizes = LinkedHashMap<Entity, ResizeSession>()
  private val panelObserverHandles = LinkedHashMap<Entity, IsdkSystem.InteractableObserverHandle>()

  private var isInitialized = false
  private var isdkSystem: IsdkSystem? = null
  private var panelSegmentTypeDecoratorId: Long? = null

  private var resizeCoverMaterial: SceneMaterial? = null
  private var resizeCoverMesh: SceneMesh? = null
  private var grabAudio: SceneAudioAsset? = null
  private var dropAudio: SceneAudioAsset? = null

  /**
   * Whether a ScaleSystem is registered. When true, the resize scale is also written onto the
   * panel scene object. Cached once on the first tick.
   */
  private var useLayerScale: Boolean = true

  // -------------------------------------------------------------------------
  // Execute
  // -------------------------------------------------------------------------

  override fun execute() {
    // This runs once, on the first tick. IsdkSystem and ScaleSystem are looked up only here and
    // not looked up again.
    if (!isInitialized) {
      initializeAssets()
      isdkSystem = systemManager.tryFindSystem(IsdkSystem::class)
      useLayerScale = systemManager.tryFindSystem(ScaleSystem::class) != null
      isInitialized = true
    }
    updateObservers()
    processActiveResizes()
    pollControllerEndResize()
  }

  /**
   * For each entity whose IsdkPanelResize or IsdkPanelDimensions changed, registers an
   * interactable observer with IsdkSystem while resize is enabled, and unregisters it otherwise.
   */
  private fun updateObservers() {
    // Without an IsdkSystem no observers are registered, so no resize can start.
    val isdkSystem = this.isdkSystem ?: return
    // Only entities whose resize or dimensions component changed this tick are visited. Enabling
    // or disabling resize takes effect only through such a change.
    for (entity in Query.where {
      has(IsdkPanelResize.id, IsdkPanelDimensions.id).and(changed(
          IsdkPanelResize.id,
          IsdkPanelDimensions.id,
      ))
    }.eval()) {
      val hasResize =
          entity.tryGetComponent<IsdkPanelResize>()?.enabled ==
              true
      if (hasResize) {
        // The check prevents a second registration when only the dimensions change.
        if (!panelObserverHandles.containsKey(entity)) {
          // Register an observer on the panel entity via IsdkSystem. Ray/controller
          // cursor events on the panel flow to this observer.
          val handle =
              isdkSystem.registerInteractableObserver(entity) { event -> processPointerEvent(entity, event) }
          panelObserverHandles[entity] = handle
        }
      } else {
        panelObserverHandles.remove(entity)?.also { isdkSystem.unregisterInteractableObserver(it) }
      }
    }
  }

  /** Ends controller-driven resizes once the controller trigger is no longer pressed. */
  private fun pollControllerEndResize() {
    // Iterate over a copy: endResize removes entries from activeResizes.
    for ((entity, session) in activeResizes.toList()) {
      if (session.isController) {
        val controller = session.interactorEntity.tryGetComponent<Controller>()
        // A missing Controller component counts as released, so the resize ends if the interactor
        // loses its Controller.
        val released = !(controller != null && isControllerTriggerPressed(controller))
        // The trigger state is read before recycle, and the component is not used afterwards.
        controller?.recycle()
        if (released) {
          endResize(entity)
        }
      }
    }
  }

  // -------------------------------------------------------------------------
  // Pointer event processing
  // -------------------------------------------------------------------------

  /**
   * Called by IsdkSystem when the panel entity receives a cursor event from any interactor
   * (ray or controller).
   *
   * - controller trigger press or ray Select on a resize corner → begin a resize drag
   * - Unselect/Cancel → end resize for ray interactors
   *
   * Controller-mode resize-end is handled by [pollControllerEndResize].
   */
  private fun processPointerEvent(panelEntity: Entity, event: PointerEvent) {
    val panelSegmentType = getSegmentTypeFromEvent(event)
    val activeResize = activeResizes[panelEntity]

    val isUnselect =
        event.type == PointerEventType.Unselect.id ||
            event.type == PointerEventType.Cancel.id

    // This is true only when a session is active and this event comes from the interactor that
    // started it. Without a session the left side is null, so it is false.
    val isSambaSession = activeResize?.interactorEntity == event.source

    when {
        panelSegmentType != null && panelSegmentType.isResizeCorner() -> {
          val resize =
              panelEntity.tryGetComponent<IsdkPanelResize>()?.takeIf {
                // A different interactor cannot start a resize while one is active. The owning
                // interactor can begin again, which replaces the stored session.
                it.enabled &&
                    (activeResize == null || activeResize.interactorEntity == event.source)
              } ?: return
          val controller = event.source.tryGetComponent<Controller>()
          val isController = controller?.type == ControllerType.CONTROLLER
          val triggerPressed =
              isController && isControllerTriggerJustPressed(controller)
          val rayPinchSelect = !isController && event.type == PointerEventType.Select.id

          when {
            triggerPressed ->
                beginResize(
                    panelEntity,
                    panelSegmentType,
                    event.hitInfo.point,
                    resize,
                    event.source,
                )
            rayPinchSelect ->
                // Ray/hand interactor: Select starts a resize drag.
                beginResize(
                    panelEntity,
                    panelSegmentType,
                    event.hitInfo.point,
                    resize,
                    event.source,
                )
            // For a ray, Unselect on a corner ends the drag. For a controller, the drag ends only
            // through the trigger polling.
            isUnselect && !isController -> endResize(panelEntity)
            else -> Unit // controller: resize end is handled by pollControllerEndResize
          }
        }
        // An Unselect/Cancel from the owning interactor ends the drag even when it lands off a
        // resize corner.
        isUnselect && isSambaSession -> endResize(panelEntity)
        else -> Unit
    }
  }

  // -------------------------------------------------------------------------
  // Segment type helper
  // -------------------------------------------------------------------------

  /**
   * Maps the segmentType decorator value of an event back to [HandleSegmentType].
   * Uses [IsdkSystem.getEventDecoratorValueLong].
   */
  private fun getSegmentTypeFromEvent(event: PointerEvent): HandleSegmentType? {
    val sys = isdkSystem ?: return null
    // The id is cached after the first successful lookup. If the lookup returns null, it is
    // retried on the next event.
    if (panelSegmentTypeDecoratorId == null) {
      panelSegmentTypeDecoratorId = sys.getEventDecoratorId("panelSegmentType")
    }
    val decId = panelSegmentTypeDecoratorId ?: return null
    val longVal = sys.getEventDecoratorValueLong(event, decId) ?: return null
    // The decorator value is used as an ordinal index into HandleSegmentType.entries, so
    // reordering the enum changes the mapping. A value out of range gives null.
    return HandleSegmentType.entries.getOrNull(longVal.toInt())
  }

  // -------------------------------------------------------------------------
  // Begin / update / end resize
  // -------------------------------------------------------------------------

  /**
   * Starts a resize drag context.
   *
   * Captures a [ResizeStartSnapshot] from the panel, the plane normal and the start cursor
   * world point, creates the overlay mesh and captures the [RelayoutRenderingResources].
   *
   * [ResizeMode.Relayout] and a cropped panel both drive the layer clip and cannot coexist, so
   * in that case a warning is logged and no resize is started.
   */
  private fun beginResize(
      entity: Entity,
      corner: HandleSegmentType,
      startCursorWorldPoint: Vector3,
      resizeComponent: IsdkPanelResize,
      sourceOfInput: Entity,
  ) {
    val sceneObjectSystem =
        systemManager.findSystem<SceneObjectSystem>()
    val panelSceneObject =
        sceneObjectSystem.getSceneObject(entity)?.getNow(null) as? PanelSceneObject
    if (panelSceneObject == null) {
      Log.e(TAG, "No PanelSceneObject found during beginResize")
      return
    }

    if (resizeComponent.resizeMode == ResizeMode.Relayout && panelSceneObject.crop != Crop.NONE) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
        SpatialLogger.log(
            SpatialLogger.Level.WARN,
            logger.category,
            logger.scopeName,
            "Ignoring Relayout resize on cropped panel (entity=${entity.id}): " +
                "ResizeMode.Relayout and PanelSceneObject.setCrop both drive the layer clip " +
                "and cannot coexist on one panel. Use ResizeMode.Simple to resize a cropped panel.",
            emptyMap(),
        )
      }
      return
    }

    val startSnapshot =
        captureResizeStartSnapshot(
            entity = entity,
            panelPSO = panelSceneObject,
            planeNormal = getAbsoluteTransform(entity).q.rotateVector(Vector3(0f, 0f, 1f)),
            startCursorWorldPoint = startCursorWorldPoint,
        )

    // World-space size at start is the unscaled meter size times the current scale.
    val panelDimensions =
        Vector2(
            startSnapshot.panelDimensionsMeters.x * startSnapshot.scale.x,
            startSnapshot.panelDimensionsMeters.y * startSnapshot.scale.y,
        )

    // Writing the component back makes the active corner visible to other systems reading
    // IsdkPanelResize.
    resizeComponent.activeResizeCorner = mapToCornerState(corner)
    entity.setComponent(resizeComponent)

    val meshOverlay = createMeshOverlay(entity, panelDimensions.x, panelDimensions.y)
    val relayoutResources = captureRelayoutResources(resizeComponent, panelSceneObject)

    // Seed scale ratio from the start snapshot so the first tick doesn't pop.
    val computedScale =
        Vector3(
            x = panelDimensions.x / startSnapshot.panelDimensionsMeters.x,
            y = panelDimensions.y / startSnapshot.panelDimensionsMeters.y,
            z = startSnapshot.scale.z,
        )

    // Any existing session for this entity is replaced.
    activeResizes[entity]?.meshOverlay?.destroy()
    activeResizes[entity] =
        ResizeSession(
            corner = corner,
            interactorEntity = sourceOfInput,
            isController = isControllerInput(sourceOfInput),
            resizeMode = resizeComponent.resizeMode,
            startSnapshot = startSnapshot,
            dragState =
                ResizeDragState(
                    targetDimensions = panelDimensions,
                    computedDimensions = panelDimensions,
                    computedScale = computedScale,
                    lastUpdateTimeMillis = System.currentTimeMillis(),
                ),
            panelSceneObject = panelSceneObject,
            meshOverlay = meshOverlay,
            relayoutResources = relayoutResources,
        )

    // Start feedback
    IsdkPanelHandleHaptics.playSelectHapticFeedback(getScene().spatialInterface, sourceOfInput)
    grabAudio?.let { getScene().playSound(it) }
  }

  /**
   * Per-tick resize update for every active session: computes the new dimensions from the
   * interactor ray and writes the resulting [Scale] onto the entity.
   *
   * - [ResizeMode.Relayout]: the scale is capped at the start scale, and the clip effect and
   *   handle outsets are updated.
   * - Other modes: the computed scale is applied as is.
   *
   * The overlay mesh is updated to track the panel.
   */
  private fun processActiveResizes() {
    for ((entity, ctx) in activeResizes) {
      // If the component is missing, the session is skipped this tick but stays active.
      val resize = entity.tryGetComponent<IsdkPanelResize>() ?: continue
      val controller = getInteractorRay(ctx.interactorEntity)
      // If there is no Transform, Scale and the overlay are left untouched this tick.
      if (!computeDimensions(entity, ctx, resize, controller)) continue
      val newScale =
          when (ctx.resizeMode) {
            // Relayout: cap the Scale at the start value so the flat quad never exceeds its
            // initial size.
            ResizeMode.Relayout ->
                Vector3(
                    x = min(ctx.dragState.computedScale.x, ctx.startSnapshot.scale.x),
                    y = min(ctx.dragState.computedScale.y, ctx.startSnapshot.scale.y),
                    z = ctx.startSnapshot.scale.z,
                )
            else -> ctx.dragState.computedScale
        }
        entity.setComponent(Scale(newScale))

        // With a ScaleSystem present, mirror the scale onto the panel scene object.
        if (useLayerScale) {
          // The same scale is written to the scene object so the layer matches the entity Scale.
          ctx.panelSceneObject.setScale(newScale)
        }

        if (ctx.resizeMode == ResizeMode.Relayout) {
          // Relayout: update the clip effect and the handle outsets.
          applyRelayoutClipEffect(ctx.relayoutResources, newScale, ctx.startSnapshot.scale)
          applyRelayoutHandleOutset(entity, ctx.startSnapshot, ctx.dragState.computedDimensions)
        }

        updateMeshOverlay(entity, ctx)
      }
  }

  /**
   * Projects the interactor ray onto the panel plane, converts the cursor delta into the
   * panel's local frame and writes the clamped target dimensions, the smoothed dimensions and
   * the resulting per-axis scale into [ResizeSession.dragState].
   *
   * Returns false if the entity has no [Transform].
   */
  private fun computeDimensions(
      entity: Entity,
      session: ResizeSession,
      resizeComponent: IsdkPanelResize,
      interactorRay: Ray,
  ): Boolean {
    val inputRay = interactorRay
    val (rayOrigin, rayDirection) = inputRay

    val intersectionNullable: Vector3? =
        MathUtils.Resize.projectRayOntoPlane(
            rayOrigin,
            rayDirection,
            session.startSnapshot.startCursorWorldPoint,
            session.startSnapshot.planeNormal,
        )
    val baseDimensions = session.startSnapshot.panelDimensionsMeters

    // Compute raw target dimensions from the plane-local cursor delta.
    if (intersectionNullable != null) {
      // The delta is measured from the start cursor point, not from the previous tick. Each tick
      // therefore computes an absolute target relative to the start snapshot.
      val worldDelta = intersectionNullable - session.startSnapshot.startCursorWorldPoint
      val transformComponent = entity.tryGetComponent<Transform>() ?: return false
      // The rotation is copied out before recycle, and the component is not touched afterwards.
      val currntTransform = transformComponent.transform
      transformComponent.recycle()
      // Convert delta to local frame (apply inverse rotation).
      val localDelta = currntTransform.inverse().q.rotateVector(worldDelta)
      // The ratio is width / height of the unscaled start size. For example, 1.0 × 0.5 gives 2.0.
      val aspectRatio =
          if (resizeComponent.preserveAspectRatio) baseDimensions.x / baseDimensions.y else null

      val targetDimensions =
          MathUtils.Resize.calculateTargetDimensions(
              localDelta,
              session.corner,
              resizeComponent.resizeSensitivity,
              baseDimensions,
              session.startSnapshot.scale,
              resizeComponent.preserveAspectRatio,
          )

      val dims =
          MathUtils.Resize.clampDimensionsToBounds(
              targetDimensions = targetDimensions,
              minDimensions = resizeComponent.minDimensions,
              maxDimensions = resizeComponent.maxDimensions,
              aspectRatio = aspectRatio,
              baseDimensions = baseDimensions,
          )
      session.dragState.targetDimensions = dims
    }

    // Apply smoothing, then calculate the output scale.
    val now = System.currentTimeMillis()
    // The first tick measures from the time seeded in beginResize. A long gap gives a large step,
    // which applySmoothingToDimensions receives as is.
    val deltaTimeSeconds = (now - session.dragState.lastUpdateTimeMillis) / 1000f
    session.dragState.lastUpdateTimeMillis = now

    val smoothedDimensions =
        MathUtils.Resize.applySmoothingToDimensions(
            targetDimensions = session.dragState.targetDimensions,
            currentSmoothedDimensions = session.dragState.computedDimensions,
            deltaTimeSeconds = deltaTimeSeconds,
            decayCoefficient = resizeComponent.smoothingDecayCoefficient,
        )
    session.dragState.computedDimensions = smoothedDimensions

    val scales =
        MathUtils.Resize.calculateScaleFromDimensions(
            smoothedDimensions,
            baseDimensions,
            session.startSnapshot.scale.z,
            resizeComponent.preserveAspectRatio,
        )
    session.dragState.computedScale = scales
    return true
  }

  /**
   * Ends a resize drag on [entity]. Plays the release haptic + drop audio, clears the
   * [IsdkPanelResize.activeResizeCorner] field, destroys the overlay mesh and branches on
   * [ResizeMode]:
   *
   * - [ResizeMode.Relayout]: resets the clip effect and handle outsets, resizes the
   *   [PanelSceneObject] in pixels and commits the final scale.
   * - [ResizeMode.Simple], [ResizeMode.None]: nothing further.
   */
  private fun endResize(entity: Entity) {
    val session = activeResizes.remove(entity) ?: return
    getScene().let { scene ->
      IsdkPanelHandleHaptics.playReleaseHapticFeedback(scene.spatialInterface, session.interactorEntity)
      dropAudio?.run { scene.playSound(this) }
    }

    // ResizeCornerState.NONE is written back even in Simple mode, so handle visuals leave the
    // resize state.
    val resize = entity.tryGetComponent<IsdkPanelResize>()?.also {
      it.activeResizeCorner = ResizeCornerState.NONE
      entity.setComponent(it)
    }

    session.meshOverlay?.destroy()

    when (session.resizeMode) {
      ResizeMode.Relayout -> {
        resetRelayoutClipEffect(session.relayoutResources)
        resetRelayoutHandleOutset(entity, session.startSnapshot.outset)

        val panelSceneObject =
            systemManager.findSystem<SceneObjectSystem>()
                .getSceneObject(entity)
                ?.getNow(null) as PanelSceneObject? ?: run {
              Log.w(TAG, "Failed to find PanelSceneObject on resize end.")
              return
            }

        val newScale = session.dragState.computedScale
        val prevDimension = session.startSnapshot.panelDimensionsPixels
        // Without a pixel size from the snapshot, only the scale is committed.
        if (prevDimension != null) {
          // Normalize the computed scale by the scale at the start of the resize to
          // determine how much the panel should actually grow in pixels.
          panelSceneObject.resize(
              (prevDimension.width * newScale.x / session.startSnapshot.scale.x).toInt(),
              (prevDimension.height * newScale.y / session.startSnapshot.scale.y).toInt(),
          )
        }
        // Commit the final computed scale.
        entity.setComponent(Scale(newScale))
        if (useLayerScale) {
          session.panelSceneObject.setScale(newScale)
        }
      }
      ResizeMode.Simple, ResizeMode.None -> {
        // No commit step for these modes.
      }
    }
  }

  // -------------------------------------------------------------------------
  // System delete
  // -------------------------------------------------------------------------

  /**
   * Cleans up when an entity is deleted: cancels any active resize, unregisters the
   * InteractableObserver from IsdkSystem.
   */
  override fun delete(entity: Entity) {
    panelObserverHandles.remove(entity)?.also { handle ->
      isdkSystem?.unregisterInteractableObserver(handle)
    }
    // Deleting an entity destroys its overlay without haptics, audio or clip reset.
    activeResizes.remove(entity)?.let { it.meshOverlay?.destroy() }
  }

  // -------------------------------------------------------------------------
  // Asset initialization
  // -------------------------------------------------------------------------

  private fun initializeAssets() {
    val material =
        SceneMaterial.custom(
            "data/shaders/isdk/resize_overlay",
            arrayOf(SceneMaterialAttribute("dimensions", SceneMaterialDataType.Vector4)),
        )
            .apply {
              setSortOrder(SortOrder.TRANSLUCENT)
              setBlendMode(BlendMode.TRANSLUCENT)
            }
    resizeCoverMaterial = material

    resizeCoverMesh = SceneMesh.singleSidedQuad(0.5f, 0.5f, resizeCoverMaterial!!)

    grabAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_grab.ogg")
    dropAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_drop.ogg")
  }

  private fun createMeshOverlay(
      entity: Entity,
      currentWidthMeters: Float,
      currentHeightMeters: Float,
  ): SceneObject {
    val transform = getAbsoluteTransform(entity)
    val offset =
        transform.q.rotateVector(Vector3(0f, 0f, -1f))
    val meshOverlay =
        SceneObject(getScene(), resizeCoverMesh!!, "resizeCover_${entity.id}", null)
    // The overlay sits 0.001 units along the panel's -Z axis so it does not lie exactly on the
    // panel surface.
    meshOverlay.setPosition(transform.t + offset * 0.001f)
    meshOverlay.setRotationQuat(transform.q)
    meshOverlay.setScale(Vector3(currentWidthMeters, currentHeightMeters, 1f))
    // One material is shared by all overlays, so the last dimensions written apply to every
    // overlay using it.
    resizeCoverMaterial?.setAttribute(
        "dimensions",
        Vector4(currentWidthMeters, currentHeightMeters, 0f, 0f),
    )
    return meshOverlay
  }

  private fun updateMeshOverlay(entity: Entity, session: ResizeSession) {
    val meshOverlay = session.meshOverlay ?: return
    val transform = getAbsoluteTransform(entity)
    val offset = transform.q.rotateVector(Vector3(0f, 0f, -1f))
    meshOverlay.setPosition(transform.t + offset * 0.001f)
    meshOverlay.setRotationQuat(transform.q)

    val scale = session.dragState.computedScale
    // The overlay is sized from the uncapped computedScale, so in Relayout mode it can be larger
    // than the capped panel Scale.
    val newWidth = session.startSnapshot.panelDimensionsMeters.x * scale.x
    val newHeight = session.startSnapshot.panelDimensionsMeters.y * scale.y
    meshOverlay.setScale(Vector3(newWidth, newHeight, 1f))
    resizeCoverMaterial?.setAttribute("dimensions", Vector4(newWidth, newHeight, 0f, 0f))
  }

  /** Rotates [v] by this quaternion (q * v * q^-1). */
  private fun Quaternion.rotateVector(v: Vector3): Vector3 {
    // Computes q * v as a quaternion, then multiplies by the conjugate of q. The conjugate equals
    // the inverse only for a unit quaternion, so q must be normalized. With the identity (w = 1, x
    // = y = z = 0), v comes back unchanged.
    val ix = w * v.x + y * v.z - z * v.y
    val iy = w * v.y + z * v.x - x * v.z
    val iz = w * v.z + x * v.y - y * v.x
    val iw = -x * v.x - y * v.y - z * v.z
    return Vector3(
        ix * w + iw * -x + iy * -z - iz * -y,
        iy * w + iw * -y + iz * -x - ix * -z,
        iz * w + iw * -z + ix * -y - iy * -x,
    )
  }
}
