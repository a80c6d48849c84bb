/*
 * Builds handle meshes around a panel entity and drives their look: grab edges, grab corners and
 * resize corners. updateFromComponents reads the entity's components into a PanelConfig and
 * visibility flags, creates segment scene objects when they are first needed, and lays them out
 * with IsdkPanelHandleGeometry. updatePanelAbsoluteTransform moves the segments with the panel.
 * Grab input passes through IsdkPanelHandleGrabStateMachine into GrabbedVisualState, and resize
 * hover and grab calls update one state per corner. tick then advances deferred unhovers and
 * animations and writes color, highlight, thickness and fade values into each segment's first
 * material.
 */
package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.isdk.HandleSegmentType
import com.meta.spatial.isdk.IsdkGrabbable
import com.meta.spatial.isdk.IsdkPanelDimensions
import com.meta.spatial.isdk.IsdkPanelGrabHandle
import com.meta.spatial.isdk.IsdkPanelHandleHaptics
import com.meta.spatial.isdk.IsdkPanelResize
import com.meta.spatial.isdk.MathUtils
import com.meta.spatial.isdk.toHandleSegmentType
import com.meta.spatial.runtime.GraphicsRuntimeName
import com.meta.spatial.runtime.Scene
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.MeshCollision
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Visible

/**
 * The three meshes are chosen per segment type in createTrackedSegment, and the two audio assets
 * are handed to the grab state machine's side effects.
 */
class IsdkPanelHandleCoordinator(
    private val panelEntity: Entity,
    private val grabbableEdgeMesh: SceneMesh,
    private val grabbableCornerMesh: SceneMesh,
    private val resizeCornerMesh: SceneMesh,
    private val scene: Scene,
    private val grabAudio: SceneAudioAsset,
    private val dropAudio: SceneAudioAsset,
) {
  /**
   * Set by the first updateFromComponents call from init, so it is initialized after construction;
   * updateHandleShaders still checks it.
   */
  private lateinit var currentConfig: PanelConfig
  /**
   * These two flags hold the values last applied by setVisible; they start false, so a panel with
   * neither feature creates no segments.
   */
  private var isGrabbable: Boolean = false
  private var isResize: Boolean = false
  /**
   * Last corner reported active by IsdkPanelResize, compared on each update to turn a change into
   * release and grab calls.
   */
  private var previousActiveResizeCorner: HandleSegmentType? = null

  /**
   * calculatedOffset is panel-local and is turned into world space by applySegmentTransforms;
   * calculatedSize becomes the object's x and y scale.
   */
  private data class SegmentData(
      val sceneObject: SceneObject,
      var calculatedSize: Vector2 = Vector2(0f, 0f),
      var calculatedOffset: Vector3 = Vector3(0f, 0f, 0f),
  )

  /**
   * Entries are added but never removed until destroy: segments that are no longer needed are only
   * hidden.
   */
  private val trackedSegments: MutableMap<HandleSegmentType, SegmentData> = mutableMapOf()
  /**
   * Stays the identity Pose until updatePanelAbsoluteTransform supplies the panel's pose.
   */
  private var panelAbsoluteTransform: Pose = Pose()

  // --- Visual interaction state for grabbable handles ---
  private var grabbedState: GrabbedVisualState = GrabbedVisualState()

  // --- Visual interaction state for resize corners ---
  private val resizeCornerStates: MutableMap<HandleSegmentType, ResizeCornerVisualState> =
      HandleSegmentType.resizeCorners.associateWith { ResizeCornerVisualState() }.toMutableMap()

  // --- Visibility state ---
  private var isVisible: Boolean = true

  /**
   * Evaluated once, on first use; on the MHE runtime the highlight point's z is negated before it
   * reaches the shaders.
   */
  private val needsZFlip: Boolean by lazy { scene.getRuntimeName() == GraphicsRuntimeName.MHE }

  /**
   * True while the grab state or any resize corner still has an animation in progress.
   */
  val isAnimating: Boolean
    get() = grabbedState.isAnimating || resizeCornerStates.values.any { it.isAnimating }

  val isPendingUnhover: Boolean
    get() = grabbedState.pendingUnhover != PendingUnhoverState.None

  /**
   * Runs one update so that config, visibility and segment geometry exist before the first tick or
   * input.
   */
  init {
    updateFromComponents()
  }

  /**
   * A missing handle, dimensions or scale component falls back to its default. A missing Visible
   * counts as visible, and a missing Hittable is not NoCollision, so it also counts as visible.
   */
  fun updateFromComponents() {
    val handleComponent: IsdkPanelGrabHandle =
        panelEntity.tryGetComponent<IsdkPanelGrabHandle>() ?: IsdkPanelGrabHandle()
    val dimensionsComponent: IsdkPanelDimensions =
        panelEntity.tryGetComponent<IsdkPanelDimensions>() ?: IsdkPanelDimensions()
    val scaleComponent: Scale = panelEntity.tryGetComponent<Scale>() ?: Scale()
    val visibleComponent: Visible? = panelEntity.tryGetComponent<Visible>()
    val hittableComponent: Hittable? = panelEntity.tryGetComponent<Hittable>()
    val grabbable: IsdkGrabbable? = panelEntity.tryGetComponent<IsdkGrabbable>()
    val isGrabbable = grabbable?.enabled ?: false
    val resize: IsdkPanelResize? = panelEntity.tryGetComponent<IsdkPanelResize>()
    val isResize = resize?.enabled ?: false
    val newConfig =
        PanelConfig(
            handleComponent.outset,
            handleComponent.zOffset,
            handleComponent.color,
            handleComponent.scaleFactor,
            dimensionsComponent.dimensions,
            dimensionsComponent.localOffset,
            scaleComponent.scale,
        )

    // Update visibility state
    val isVisible = (visibleComponent?.isVisible ?: true) && hittableComponent?.hittable != MeshCollision.NoCollision
    setVisible(isVisible, isGrabbable, isResize)
    val newActiveCorner: HandleSegmentType? = resize?.activeResizeCorner?.toHandleSegmentType()
    // When the active corner changes from A to B, A is released first (going to Hovered or
    // Unhovered) and then B is grabbed, both with the same timestamp.
    if (newActiveCorner != previousActiveResizeCorner) {
      val currentTime = System.currentTimeMillis()
      previousActiveResizeCorner?.let { corner -> processResizeGrab(corner, false, currentTime) }
      newActiveCorner?.let { corner -> processResizeGrab(corner, true, currentTime) }
      previousActiveResizeCorner = newActiveCorner
    }
    // Both branches leave currentConfig equal to newConfig; the check only avoids reassigning an
    // equal value.
    if (::currentConfig.isInitialized) {
      if (newConfig != currentConfig) {
        currentConfig = newConfig
      }
    } else {
      currentConfig = newConfig
    }
    // Runs on every call, even with an unchanged config, so segments created by setVisible get a
    // size and offset.
    repositionSegments()
  }

  /**
   * A Grabbed to Unhovered transition is not applied right away: the summary is stored as Waiting,
   * tick moves it to ReadyToProcess, and on the following tick it replays this method. Any other
   * input that arrives in the meantime is processed at once and clears the pending state.
   */
  fun processGrabInput(grabbedSummary: GrabbedInputSummary) {
    val oldState = grabbedState
    val currentTime = System.currentTimeMillis()
    val planeResult = IsdkPanelHandleGrabStateMachine.processInput(grabbedSummary, oldState)
    if (shouldDeferGrabbedToUnhover(oldState, planeResult.interactionState)) {
      grabbedState =
          oldState.copy(
              pendingUnhover = PendingUnhoverState.Waiting,
              pendingGrabbedSummary = grabbedSummary,
          )
      return
    }
    // Passing the current alpha and radius lets new animations start from the values now on
    // screen.
    val transitionContext =
        TransitionContext(
            currentTime = currentTime,
            currentAlpha = oldState.currentAlpha,
            currentOuterRadius = oldState.currentOuterRadius,
            highlightPos = planeResult.highlightPos,
            panelWorldTransform = panelAbsoluteTransform,
            focusedInputSource = planeResult.focusedInputSource,
            oldFocusedInputSource = oldState.focusedInputSource,
        )
    val actions =
        IsdkPanelHandleGrabStateMachine.getTransitionActions(
            oldState.interactionState,
            planeResult.interactionState,
            transitionContext,
            oldState,
        )
    // Side effects run with the scene and the grab and drop audio assets before grabbedState is
    // replaced.
    IsdkPanelHandleGrabStateMachine.executeSideEffects(
        actions,
        transitionContext,
        scene,
        grabAudio,
        dropAudio,
    )

    // Calculate new state
    grabbedState =
        GrabbedVisualState(
            interactionState = planeResult.interactionState,
            focusedInputSource = planeResult.focusedInputSource,
            highlightPos = planeResult.highlightPos,
            hoverStartTime = actions.hoverStartTime,
            preservedRelativeHighlightPos = actions.preservedHighlightPos,
            currentAlpha = oldState.currentAlpha,
            currentOuterRadius = oldState.currentOuterRadius,
            alphaAnimation = actions.alphaAnimation ?: oldState.alphaAnimation,
            radiusAnimation = actions.radiusAnimation ?: oldState.radiusAnimation,
            pendingUnhover = PendingUnhoverState.None,
            pendingGrabbedSummary = null,
        )
  }

  /**
   * Ignores segments that are not resize corners and transitions to the same state; only
   * animations returned by the state machine replace the running ones.
   */
  internal fun processResizeStateChange(
      segmentType: HandleSegmentType,
      newInteractionState: HandleInteractionState,
      currentTime: Long,
  ) {
    if (!segmentType.isResizeCorner()) return
    val currentState = resizeCornerStates[segmentType] ?: return
    if (currentState.interactionState == newInteractionState) return
    val transitionContext =
        ResizeCornerTransitionContext(
            currentTime = currentTime,
            currentAlpha = currentState.currentAlpha,
            currentThickness = currentState.currentThickness,
        )
    val actions =
        IsdkPanelResizeCornerStateMachine.getTransitionActions(
            currentState.interactionState,
            newInteractionState,
            transitionContext,
        )
    currentState.interactionState = newInteractionState

    actions.alphaAnimation?.let { currentState.alphaAnimation = it }
    actions.thicknessAnimation?.let { currentState.thicknessAnimation = it }
  }

  /**
   * Keeps the set of input entities hovering each corner. Hover changes during a grab are recorded
   * but do not change the state, so a later release can fall back to Hovered.
   */
  internal fun processResizeHover(
      segmentType: HandleSegmentType,
      isHovered: Boolean,
      currentTime: Long,
      sourceOfInput: Entity,
  ) {
    if (!segmentType.isResizeCorner()) return
    val currentState = resizeCornerStates[segmentType] ?: return
    val wasEmpty = currentState.hoveringInputSources.isEmpty()
    if (isHovered) {
      currentState.hoveringInputSources.add(sourceOfInput)
    } else {
      currentState.hoveringInputSources.remove(sourceOfInput)
    }
    val isEmpty = currentState.hoveringInputSources.isEmpty()
    if (currentState.interactionState != HandleInteractionState.Grabbed) {
      val newInteractionState =
          if (!isEmpty) {
            HandleInteractionState.Hovered
          } else {
            HandleInteractionState.Unhovered
          }
      // Haptics fire only when the first source starts hovering, not for each additional source.
      if (wasEmpty && !isEmpty) {
        IsdkPanelHandleHaptics.playHoverHapticFeedback(
            this.scene.spatialInterface,
            sourceOfInput,
        )
      }
      processResizeStateChange(segmentType, newInteractionState, currentTime)
    }
  }

  /**
   * When released, a corner that still has a hovering source goes to Hovered. For example, one
   * source still hovering gives Hovered, and none gives Unhovered.
   */
  internal fun processResizeGrab(
      segmentType: HandleSegmentType,
      isGrabbed: Boolean,
      currentTime: Long,
  ) {
    if (!segmentType.isResizeCorner()) return
    val currentState = resizeCornerStates[segmentType] ?: return
    val newInteractionState =
        when {
          isGrabbed -> HandleInteractionState.Grabbed
          currentState.hoveringInputSources.isNotEmpty() -> HandleInteractionState.Hovered
          else -> HandleInteractionState.Unhovered
        }
    processResizeStateChange(segmentType, newInteractionState, currentTime)
  }

  fun tick(currentTime: Long) {
    // The two-step Waiting then ReadyToProcess delays a deferred unhover by at least one tick
    // before it is replayed.
    when (grabbedState.pendingUnhover) {
      PendingUnhoverState.Waiting -> {
        grabbedState = grabbedState.copy(pendingUnhover = PendingUnhoverState.ReadyToProcess)
      }
      PendingUnhoverState.ReadyToProcess -> {
        grabbedState.pendingGrabbedSummary?.let { processGrabInput(it) }
      }
      PendingUnhoverState.None -> {}
    }
    val hoverStartTime = grabbedState.hoverStartTime
    // The hover fade starts once hover has lasted 150 ms; with hoverStartTime 1000 it fires on a
    // tick at 1150 but not at 1149. It fades alpha to 0.55 over 0.2 s, after a 0.1 s delay if
    // alpha is exactly 0.
    if (
        hoverStartTime != null &&
            currentTime - hoverStartTime >= 150L
    ) {
      val newAlphaAnim =
          PanelHandleAnimation(
              startTime = currentTime,
              duration = 0.2f,
              fromValue = grabbedState.currentAlpha,
              toValue = 0.55f,
              easingType = PanelHandleEasingType.EASE_IN_OUT_CUBIC,
              delaySeconds =
                  if (grabbedState.currentAlpha == 0f) 0.1f else 0f,
          )

      // Play hover haptic feedback when hover animation starts
      val sourceOfInput = grabbedState.focusedInputSource
      if (sourceOfInput != null) {
        IsdkPanelHandleHaptics.playHoverHapticFeedback(
            this.scene.spatialInterface,
            sourceOfInput,
        )
      }
      // Clearing hoverStartTime makes the trigger fire once for each hover start.
      grabbedState =
          grabbedState.copy(
              hoverStartTime = null, // Clear trigger
              alphaAnimation = newAlphaAnim,
          )
    }
    // The grab state is replaced by a new value, while corner states are updated in place; shaders
    // are written last so they see this tick's values.
    grabbedState = grabbedState.evaluateAnimations(currentTime)
    for (entry in resizeCornerStates.entries) {
      entry.value.evaluateAnimations(currentTime)
    }
    updateHandleShaders()
  }

  /**
   * Returns early until the config exists.
   */
  fun updateHandleShaders() {
    if (!::currentConfig.isInitialized) return
    // Highlight point in world space, mirrored on z for runtimes that need it
    val cursorHighlightPoint: Vector3? =
        (grabbedState.preservedRelativeHighlightPos?.let {
          // The preserved highlight is panel-local, so it is turned into world space with the
          // current pose and follows the panel as it moves; otherwise the world-space highlightPos
          // is used.
          panelAbsoluteTransform.q * it + panelAbsoluteTransform.t
        }
            ?: grabbedState.highlightPos)
            ?.let { if (needsZFlip) Vector3(it.x, it.y, -it.z) else it }
    // Corner alpha scales the configured color's alpha. Thickness is sent as a ratio of 0.004, so
    // a thickness of 0.004 gives 1.0.
    fun processResizeEdgeShaderTime(segmentType: HandleSegmentType, material: SceneMaterial) {
      val cornerState = resizeCornerStates[segmentType]
      if (cornerState == null) return
      val color = currentConfig.color
      material.setAttribute(
          "color",
          MathUtils.standardToLinearRGBA(
              Vector4(color.x, color.y, color.z, cornerState.currentAlpha * color.w)
          ),
      )
      material.setAttribute(
          "thickness",
          Vector4(
              cornerState.currentThickness / 0.004f,
              0f,
              0f,
              0f,
          ),
      )
    }
    // Writes the grab segment's color, cursor and highlight values; cursorState has w = 1 when a
    // highlight point exists and is all zeros when there is none.
    fun processGrabEdgeShaderTime(
        segmentType: HandleSegmentType,
        segmentData: SegmentData,
        material: SceneMaterial,
        cursorHighlightPoint: Vector3?,
        currentAlpha: Float,
        outerRadius: Float,
    ) {
      val color = currentConfig.color
      material.setAttribute(
          "colorFactor",
          MathUtils.standardToLinearRGBA(
              Vector4(color.x, color.y, color.z, currentAlpha * color.w),
          ),
      )
      val clipPosition = cursorHighlightPoint
      material.setAttribute(
          "cursorState",
          clipPosition?.let { Vector4(it.x, it.y, it.z, 1f) } ?: Vector4(0f, 0f, 0f, 0f),
      )
      material.setAttribute(
          "highlightParams",
          Vector4(
              0f,
              outerRadius,
              currentConfig.scaleFactor.x,
              currentConfig.scaleFactor.y,
          ),
      )

      // shared grabEdge shader related
      if (segmentType.isGrabEdge()) {

        // grab edge fade shader related
        val fadeParams =
            if (isResize) {
              val isHorizontal = segmentType.isHorizontalEdge()
              val size =
                  if (isHorizontal) segmentData.calculatedSize.x else segmentData.calculatedSize.y
              val fadeAxisSize =
                  if (isHorizontal) currentConfig.scaleFactor.x else currentConfig.scaleFactor.y
              // Fade values are relative to the edge length on its axis. For a horizontal edge
              // with size.x 0.5 and scaleFactor.x 1, this gives fadeScale 0.11, edgeThickness 0.08
              // and fadePosition 1.
              val fadeScale =
                  (0.055f * fadeAxisSize) / size
              val edgeThickness =
                  (fadeAxisSize * 0.04f) / size
              val fadePosition =
                  if (isHorizontal) 1f else 0f

              Vector4(fadeScale, edgeThickness, fadePosition, 1.0f)
            } else {
              Vector4(0f, 0f, 0f, 0f)
            }
        material.setAttribute("fadeParams", fadeParams)
      }
    }
    // Hidden segments are updated too. Only the first material is written, and segments without
    // materials are skipped.
    for (entry in trackedSegments.entries) {
      val segmentType = entry.key
      val segmentData = entry.value
      val materials = segmentData.sceneObject.getMaterials()
      if (materials.isNullOrEmpty()) continue
      val material = materials[0]
      if (segmentType.isResizeCorner()) {
        processResizeEdgeShaderTime(segmentType, material)
      } else {
        processGrabEdgeShaderTime(
            segmentType,
            segmentData,
            material,
            cursorHighlightPoint,
            grabbedState.currentAlpha,
            grabbedState.currentOuterRadius,
        )
      }
    }
  }

  /**
   * Segment transforms are reapplied only when the pose actually changes.
   */
  fun updatePanelAbsoluteTransform(absoluteTransform: Pose) {
    if (panelAbsoluteTransform != absoluteTransform) {
      panelAbsoluteTransform = absoluteTransform
      applySegmentTransforms()
    }
  }

  /**
   * Requiring pendingUnhover to be None keeps the replayed summary from being deferred a second
   * time.
   */
  private fun shouldDeferGrabbedToUnhover(
      oldState: GrabbedVisualState,
      newInteractionState: HandleInteractionState,
  ): Boolean =
      oldState.interactionState == HandleInteractionState.Grabbed &&
          newInteractionState == HandleInteractionState.Unhovered &&
          oldState.pendingUnhover == PendingUnhoverState.None

  /**
   * All tracked segments are measured, hidden ones included, so they are already in place when
   * shown again.
   */
  private fun repositionSegments() {
    val segmentsToCalculate: Set<HandleSegmentType> = trackedSegments.keys
    val measurements =
        IsdkPanelHandleGeometry.calculateGeometryForSegments(segmentsToCalculate, currentConfig)
    for ((segmentType, measurement) in measurements) {
      trackedSegments[segmentType]?.apply {
        calculatedSize = measurement.size
        calculatedOffset = measurement.offset
      }
    }
    applySegmentTransforms()
  }

  private fun applySegmentTransforms() {
    for (entry in trackedSegments.entries) {
      val segmentData = entry.value
      // The panel-local offset is rotated by the panel's rotation and then translated; segments
      // share the panel's rotation and keep a z scale of 1.
      val finalPosition =
          panelAbsoluteTransform.q * segmentData.calculatedOffset + panelAbsoluteTransform.t
      segmentData.sceneObject.setPosition(finalPosition)
      segmentData.sceneObject.setRotationQuat(panelAbsoluteTransform.q)
      segmentData.sceneObject.setScale(
          Vector3(segmentData.calculatedSize.x, segmentData.calculatedSize.y, 1f)
      )
    }
  }

  /**
   * Acts only when visibility, grabbable or resize changed. It creates any needed segment not yet
   * tracked and shows or hides every tracked one.
   */
  private fun setVisible(newVisibility: Boolean, newGrabbable: Boolean, newResize: Boolean) {
    val needsUpdate = newVisibility != isVisible || newGrabbable != isGrabbable || newResize != isResize
    if (needsUpdate) {
      isVisible = newVisibility
      isGrabbable = newGrabbable
      isResize = newResize
      val segmentsToBeVisible = getVisibleSegments()
      for (type in HandleSegmentType.entries) {
        val isVisible = segmentsToBeVisible.contains(type)
        if (isVisible && !trackedSegments.containsKey(type)) {
          createTrackedSegment(type)
        }
        trackedSegments[type]?.apply { sceneObject.setIsVisible(isVisible) }
      }
    }
  }

  /**
   * Nothing is visible when the panel is hidden. Grab corners appear only when the panel is
   * grabbable and not resizable; resize corners appear whenever resize is on.
   */
  private fun getVisibleSegments(): Set<HandleSegmentType> {
    if (!isVisible) return emptySet()

    val visibleSegments = mutableSetOf<HandleSegmentType>()
    if (isGrabbable) visibleSegments += HandleSegmentType.grabEdges
    if (isResize) visibleSegments += HandleSegmentType.resizeCorners
    if (isGrabbable && !isResize) visibleSegments += HandleSegmentType.grabCorners

    return visibleSegments
  }

  private fun createTrackedSegment(segmentType: HandleSegmentType) {
      // Grab edges and grab corners get their own meshes; every other type, meaning the resize
      // corners, uses resizeCornerMesh.
      val meshToUse =
          when {
            segmentType.isGrabEdge() -> grabbableEdgeMesh
            segmentType.isGrabCorner() -> grabbableCornerMesh
            else -> resizeCornerMesh
          }
    val sceneObject = SceneObject(scene, meshToUse, segmentType.name, null)
    trackedSegments[segmentType] = SegmentData(sceneObject)
  }

  /**
   * Destroys every segment object and empties the map, so the transform and shader passes then
   * have nothing to update.
   */
  fun destroy() {
    for (entry in trackedSegments.entries) {
      entry.value.sceneObject.destroy()
    }
    trackedSegments.clear()
  }
}
