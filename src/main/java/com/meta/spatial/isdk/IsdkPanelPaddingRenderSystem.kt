/*
 * Attaches a handle coordinator to each panel entity that carries grab-handle and dimension
 * components, and feeds it pointer input for grabbing and corner resizing. In execute, a query
 * finds panels whose relevant components changed and then creates their tracked state or refreshes
 * the existing coordinator. Pointer events come through observers registered with IsdkSystem and
 * update each panel's GrabbedInputSummary and the resize-corner hover map, then mark the panel
 * dirty. execute later drains the dirty panels into processGrabInput, and lateExecute pushes
 * absolute transforms and ticks coordinators until they settle. Meshes, audio and the IsdkSystem
 * lookup are set up on the first execute, before any coordinator is created.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBaseWithLateExecute
import com.meta.spatial.isdk.handles.EmittingInputSource
import com.meta.spatial.isdk.handles.GrabbedInputSummary
import com.meta.spatial.isdk.handles.IsdkPanelHandleCoordinator
import com.meta.spatial.isdk.handles.IsdkPanelHandleMeshCreator
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneAudioAsset
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.toolkit.Hittable
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Scale
import com.meta.spatial.toolkit.Visible
import com.meta.spatial.toolkit.getAbsoluteTransform
import java.util.concurrent.ConcurrentHashMap

class IsdkPanelPaddingRenderSystem() : SystemBaseWithLateExecute() {
  private var hasInitialized = false

  // Entity to tracked state (persisted across frames to track grabs and hovers)
  private val panelStates = mutableMapOf<Entity, TrackedPanel>()

  /**
   * A panel is in this map exactly while an observer is registered for it, which stops double
   * registration and lets delete unregister it.
   */
  private val panelObserverHandles = mutableMapOf<Entity, IsdkSystem.InteractableObserverHandle>()
  /**
   * Filled by processPointerEvent and emptied at the end of each execute, after every entry has
   * been passed to its coordinator.
   */
  private val dirtyEntities = ConcurrentHashMap.newKeySet<Entity>()
  /**
   * Entities are added whenever their coordinator gets new input or components, and removed in
   * lateExecute once the coordinator is neither animating nor pending unhover.
   */
  private val tickingEntities = ConcurrentHashMap.newKeySet<Entity>()

  private var isdkSystem: IsdkSystem? = null
  /**
   * Looked up on first use in getSegmentTypeFromEvent, and looked up again on later events while
   * it is still null.
   */
  private var panelSegmentTypeDecoratorId: Long? = null

  // Track resize corner hover states per (panel, input source)
  private val resizeCornerHoverTracking = mutableMapOf<Pair<Entity, Entity>, HandleSegmentType>()

  /**
   * Per-panel state: the summary is mutated in place by pointer events and handed to the
   * coordinator when the panel is dirty.
   */
  private data class TrackedPanel(
      var grabbedSummary: GrabbedInputSummary = GrabbedInputSummary(),
      var handleCoordinator: IsdkPanelHandleCoordinator? = null,
  )

  /**
   * Assigned in initialize, so createTrackedPanel is only valid after the first execute has run
   * it.
   */
  lateinit var grabbableEdgeMesh: SceneMesh
  lateinit var grabbableCornerMesh: SceneMesh
  lateinit var resizeCornerMesh: SceneMesh
  lateinit var grabAudio: SceneAudioAsset
  lateinit var dropAudio: SceneAudioAsset

  override fun execute() {
    if (!hasInitialized) {
      hasInitialized = true
      initialize()
    }

    // Check for changes to panels that have a grab handle and panel dimensions
    Query.where {
          // A panel matches only when it has all three required components and at least one of the
          // listed components changed this frame.
          has(Panel.id, IsdkPanelGrabHandle.id, IsdkPanelDimensions.id)
              .and(
                  changed(
                      Panel.id,
                      IsdkPanelGrabHandle.id,
                      IsdkPanelDimensions.id,
                      IsdkPanelResize.id,
                      IsdkGrabbable.id,
                      Scale.id,
                      Visible.id,
                      Hittable.id,
                  )
              )
        }
        .eval()
        .forEach { entity ->
          // If the component changes, but we have no currently tracked panel coordinator, add one.
          if (panelStates.containsKey(entity)) {
            // A tracked panel with a coordinator re-reads its components and is ticked so that any
            // visual change can animate.
            panelStates[entity]?.handleCoordinator?.let { coordinator ->
              coordinator.updateFromComponents()
              tickingEntities.add(entity)
            }
            // The enabled flags of IsdkGrabbable or IsdkPanelResize may have changed, so the
            // observer may need adding or removing.
            updateObserverRegistration(entity)
          } else {
            // A first-seen panel always gets a coordinator and, when IsdkSystem exists, an
            // observer, whatever its enabled flags; later changes reconcile the observer.
            panelStates[entity] = createTrackedPanel(entity)
          }
        }

    // For all dirty entities, process grab input on the handle coordinators and mark their handles
    // for animation tick.
    dirtyEntities.forEach { entity ->
      panelStates[entity]?.let { panelState ->
        panelState.handleCoordinator?.processGrabInput(panelState.grabbedSummary)
      }
      // Added even when no tracked state exists; lateExecute then finds no coordinator, so the
      // entity stays in the set.
      tickingEntities.add(entity)
    }
    dirtyEntities.clear()
  }

  override fun lateExecute() {
    // A single timestamp is shared by every tick in this frame, so animations on different panels
    // advance consistently.
    val epoch = System.currentTimeMillis()

    // Every tracked panel gets its transform updated, including panels that will not tick this
    // frame.
    panelStates.forEach { (entity, data) ->
      data.handleCoordinator?.updatePanelAbsoluteTransform(getAbsoluteTransform(entity))
    }

    // Tick all entities that are still animating or pending unhover
    val entitiesToRemove = mutableSetOf<Entity>()
    tickingEntities.forEach { entity ->
      panelStates[entity]?.let { panelState ->
        panelState.handleCoordinator?.let { coordinator ->
          coordinator.tick(epoch)
          if (!coordinator.isAnimating && !coordinator.isPendingUnhover) {
            entitiesToRemove.add(entity)
          }
        }
      }
    }
    // Removal is deferred until after the loop so the set is not changed while it is being
    // iterated.
    tickingEntities.removeAll(entitiesToRemove)
  }

  private fun updateObserverRegistration(entity: Entity) {
    val isdkSystem = isdkSystem ?: return
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val grabbableTypeID = componentManager.typeID(IsdkGrabbable::class)
    // Reads into a pooled instance; a missing component yields null, which counts as disabled
    // below.
    val grabbable = entity.tryReadIntoComponent(
        entity.dataModel.getOrCreatePool<IsdkGrabbable>(IsdkGrabbable::class).borrow(entity.id),
        grabbableTypeID,
    ) as IsdkGrabbable?
    val resizeTypeID = componentManager.typeID(IsdkPanelResize::class)
    val resize = entity.tryReadIntoComponent(
        entity.dataModel.getOrCreatePool<IsdkPanelResize>(IsdkPanelResize::class).borrow(entity.id),
        resizeTypeID,
    ) as IsdkPanelResize?
    val needsObserver = (grabbable?.enabled == true) || (resize?.enabled == true)
    val isRegistered = panelObserverHandles.containsKey(entity)

    if (!needsObserver && isRegistered) {
      // Remove observer.
      val existingHandle = panelObserverHandles.remove(entity)
      if (existingHandle != null) {
        isdkSystem.unregisterInteractableObserver(existingHandle)
      }
    } else if (needsObserver && !isRegistered) {
      // Add observer.
      val handle =
          isdkSystem.registerInteractableObserver(entity) { event -> processPointerEvent(entity, event) }
      panelObserverHandles[entity] = handle
    }
  }

  private fun processPointerEvent(panelEntity: Entity, event: PointerEvent) {
    // Events with any other semantic type are ignored entirely.
    if (event.semanticType != SemanticType.Grab.id) {
      return
    }

    val panelState = panelStates[panelEntity] ?: return
    val segmentType = getSegmentTypeFromEvent(event)

    // Handle hover events for resize corners
    if (segmentType != null && segmentType.isResizeCorner()) {
      val coordinator = panelState.handleCoordinator ?: return
      val now = System.currentTimeMillis()
      val key = Pair(panelEntity, event.source)

      when (event.type) {
        PointerEventType.Hover.id -> {
          // Remembers which corner this source hovered, so the later unhover reports that same
          // corner even if its event carries another segment or none.
          resizeCornerHoverTracking[key] = segmentType
          coordinator.processResizeHover(
              segmentType = segmentType,
              isHovered = true,
              currentTime = now,
              sourceOfInput = event.source,
          )
          dirtyEntities.add(panelEntity)
        }

        PointerEventType.Unhover.id -> {
          // An unhover with no recorded hover for this source is ignored.
          val originalSegment = resizeCornerHoverTracking.remove(key)
          if (originalSegment != null) {
            coordinator.processResizeHover(
                segmentType = originalSegment,
                isHovered = false,
                currentTime = now,
                sourceOfInput = event.source,
            )
            dirtyEntities.add(panelEntity)
          }
        }
      }
      return
    }

    // An unhover without segment info ends a tracked resize corner hover, if there is one.
    if (event.type == PointerEventType.Unhover.id && segmentType == null) {
      val key = Pair(panelEntity, event.source)
      val originalSegment = resizeCornerHoverTracking.remove(key)
      if (originalSegment != null) {
        panelState.handleCoordinator?.let { coordinator ->
          val now = System.currentTimeMillis()
          coordinator.processResizeHover(
              segmentType = originalSegment,
              isHovered = false,
              currentTime = now,
              sourceOfInput = event.source,
          )
          dirtyEntities.add(panelEntity)
        }
        // Returns only when a corner hover was ended; otherwise the unhover falls through and
        // removes the source from the summary.
        return
      }
    }

    // Update the grabbed input summary based on the event.
    val summary = panelState.grabbedSummary
    when (event.type) {
      PointerEventType.Hover.id -> {
        // A hover creates or resets the source's entry, clearing any degrabbed flag.
        summary.emittingInputSources[event.source] =
            EmittingInputSource(hoverPosition = event.hitInfo.point, degrabbed = false)
      }

      // A new select takes the grab from the current holder. For example, if left is grabbing and
      // right selects, left's entry gets degrabbed = true and grabbingSource becomes right.
      PointerEventType.Select.id -> {
        summary.grabbingSource?.let { existingSource ->
          summary.emittingInputSources[existingSource]?.let { inputSource ->
            summary.emittingInputSources[existingSource] = inputSource.copy(degrabbed = true)
          }
        }
        summary.grabbingSource = event.source
      }

      // The grab is released only by the source that holds it; any source that unselects has its
      // degrabbed flag cleared.
      PointerEventType.Unselect.id -> {
        if (summary.grabbingSource == event.source) {
          summary.grabbingSource = null
        }
        summary.emittingInputSources[event.source]?.let {
          if (it.degrabbed) {
            summary.emittingInputSources[event.source] = it.copy(degrabbed = false)
          }
        }
      }

      PointerEventType.Unhover.id -> {
        summary.emittingInputSources.remove(event.source)
      }

      PointerEventType.Move.id -> {}
    }

    // Refreshes the hit point for every event type while the entry exists; after an Unhover the
    // entry is already gone, so nothing happens.
    summary.emittingInputSources[event.source]?.let {
      summary.emittingInputSources[event.source] = it.copy(hoverPosition = event.hitInfo.point)
    }

    dirtyEntities.add(panelEntity)
  }

  /**
   * Extracts the HandleSegmentType from a PointerEvent's panelSegmentType decorator. Returns null if
   * no decorator value is present or if isdkSystem is not available.
   */
  private fun getSegmentTypeFromEvent(event: PointerEvent): HandleSegmentType? {
    val isdkSystem = isdkSystem ?: return null

    // Cache decorator ID if needed
    if (panelSegmentTypeDecoratorId == null) {
      panelSegmentTypeDecoratorId = isdkSystem.getEventDecoratorId("panelSegmentType")
    }

    val decoratorId = panelSegmentTypeDecoratorId ?: return null
    // The decorator value is used as an ordinal; a value outside HandleSegmentType's range gives
    // null.
    return isdkSystem.getEventDecoratorValueLong(event, decoratorId)?.let { segmentOrdinal ->
      HandleSegmentType.entries.getOrNull(segmentOrdinal.toInt())
    }
  }

  private fun createTrackedPanel(panelEntity: Entity): TrackedPanel {
    val coordinator = IsdkPanelHandleCoordinator(
        panelEntity,
        grabbableEdgeMesh,
        grabbableCornerMesh,
        resizeCornerMesh,
        getScene(),
        grabAudio,
        dropAudio,
    )

    // Without IsdkSystem no observer is registered, and no pointer events reach this panel.
    isdkSystem?.let { system ->
      val handle = system.registerInteractableObserver(panelEntity) { event ->
        processPointerEvent(panelEntity, event)
      }
      panelObserverHandles[panelEntity] = handle
    }

    return TrackedPanel(handleCoordinator = coordinator)
  }

  private fun initialize() {
    grabbableEdgeMesh = IsdkPanelHandleMeshCreator.createGrabbableEdgeMesh()
    grabbableCornerMesh = IsdkPanelHandleMeshCreator.createGrabbableCornerMesh()
    resizeCornerMesh = IsdkPanelHandleMeshCreator.createResizeCornerMesh()

    grabAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_grab.ogg")
    dropAudio = SceneAudioAsset.loadLocalFile("data/common/audio/shell_ui_drop.ogg")

    // Stays null if no IsdkSystem is found; observers and segment lookups are then skipped.
    isdkSystem = systemManager.tryFindSystem<IsdkSystem>() as IsdkSystem?
  }

  /**
   * Only tracked panels are cleaned up, in this order: the observer is unregistered, the hover
   * entries are dropped, and then the coordinator is destroyed.
   */
  override fun delete(entity: Entity) {
    val removed = panelStates.remove(entity)
    if (removed != null) {
      panelObserverHandles.remove(entity)?.let { handle ->
        isdkSystem?.unregisterInteractableObserver(handle)
      }

      // Clean up hover tracking for this panel
      resizeCornerHoverTracking.keys.removeAll { it.first == entity }

      removed.handleCoordinator?.destroy()
    }
  }
}
