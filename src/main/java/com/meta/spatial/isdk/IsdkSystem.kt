/*
 * Runs a per-frame interaction loop over a native api. On the first active execute it looks up the
 * SceneObjectSystem, unregisters the toolkit grab systems, initializes the api with the scene
 * handle and pushes the stored debug, transformer and pointer-distance settings. Each later
 * execute pushes changed panel data, ticks the api with elapsed and absolute seconds, and walks
 * the returned pointer events to keep per-controller hover, select and scroll counts and
 * per-entity grab counts. Events that hit an entity go to observers and, unless filtered as
 * panel-handle events, to the hit panel and to the scene as button input. Controllers still
 * selecting or scrolling are reported to external handlers, and idle local active controllers are
 * forwarded as input with no intersection.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Hand
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SemanticType
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.GrabbableFollowableSystem
import com.meta.spatial.toolkit.GrabbableSystem
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Transform
import java.util.concurrent.atomic.AtomicLong

class IsdkSystem(val api: IsdkSystemNativeApi = IsdkSystemNativeApi()) : SystemBase() {
  var active: Boolean = true
    set(value) {
      field = value
      // tryFindSystem returns null when no cursor system is registered, in which case only the
      // flag changes; execute checks the flag first and does nothing while it is false.
      systemManager.tryFindSystem(IsdkDefaultCursorSystem::class)?.apply { enableInput(value) }
    }

  private var lastTimeMillis: Long = 0L

  /**
   * Kept locally so that a value set before initialization can be applied by execute once api.init
   * has run.
   */
  private var pointerDistance: Float = 5f

  fun setPanelCollisionPriority(entity: Entity, priority: Float) {
    api.setPanelCollisionPriority(entity.id, priority)
  }

  fun setScenePointerDistance(distance: Float) {
    // Zero and negative distances are rejected before any state changes.
    if (distance <= 0f) {
      throw IllegalArgumentException("Scene pointer distance must be positive")
    }
    pointerDistance = distance
    // Before the first execute the value is only stored; execute pushes it right after init.
    if (isInitialized()) {
      api.setScenePointerDistance(pointerDistance)
    }
  }

  val scenePointerDistance: Float
    get() = pointerDistance

  var debugToolsEnabled: Boolean = false
    set(value) {
      field = value
      // Same deferral as the pointer distance: execute applies the stored flag after init.
      if (isInitialized()) {
        api.enableDebugTools(value)
      }
    }

  @Deprecated(
      "This method is deprecated and will be removed in a future release. Use debugToolsEnabled field instead.")
  fun enableDebugTools(enable: Boolean) {
    debugToolsEnabled = enable
  }

  var transformersEnabled: Boolean = true
    set(value) {
      field = value
      if (isInitialized()) {
        api.enableTransformers(value)
      }
    }

  /**
   * Running hover, select and scroll counts per source controller entity, built from paired
   * pointer events; entries are never removed, so a controller that has interacted keeps a zeroed
   * record.
   */
  private val controllerUseCountMap = mutableMapOf<Entity, ControllerUseInfo>()
  /**
   * Outstanding grab selects per hit entity; entries at zero or below are pruned after each grab
   * event.
   */
  private val grabEntityCountMap = mutableMapOf<Entity, Int>()
  private val observers = mutableListOf<(PointerEvent) -> Unit>()
  private val externalControllerInputHandlers = mutableListOf<ExternalControllerInputHandler>()

  private data class ObserverEntry(val id: Long, val observer: (PointerEvent) -> Unit)

  data class InteractableObserverHandle(val id: Long, val entityId: Long)

  /**
   * Observers keyed by entity id, each tagged with a handle id so that one registration can be
   * removed even if the same lambda was registered twice.
   */
  private val interactableObserverMap = mutableMapOf<Long, MutableList<ObserverEntry>>()
  /**
   * incrementAndGet runs before first use, so handle ids start at 1.
   */
  private val observerIdCounter = AtomicLong(0)

  /**
   * Assigned on the first execute; whether it is set serves as the system's initialized flag.
   */
  private lateinit var sceneObjectSystem: SceneObjectSystem

  @Suppress("PropertyName")
  private object PointerTypeBits {
    /**
     * Bits 0 and 1 mark the hand; behavior flags start at bit 2, so a behavior with ordinal n maps
     * to 4 shl n, e.g. ordinal 2 gives 16.
     */
    const val LEFT = 1
    const val RIGHT = 2
    val COLLIDER_HOVER_CONTACT_ACTUATE =
        4 shl InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE.ordinal
    val COLLIDER_HOVER_SIGNAL_ACTUATE =
        4 shl InteractionEventSourceBehavior.COLLIDER_HOVER_SIGNAL_ACTUATE.ordinal
    val FAR_FIELD_HOVER_SIGNAL_ACTUATE =
        4 shl InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE.ordinal
    val SIGNAL_HOVER_SIGNAL_ACTUATE =
        4 shl InteractionEventSourceBehavior.SIGNAL_HOVER_SIGNAL_ACTUATE.ordinal
    val IMPLICIT_HOVER_SIGNAL_ACTUATE =
        4 shl InteractionEventSourceBehavior.IMPLICIT_HOVER_SIGNAL_ACTUATE.ordinal
    const val CURSOR_DISABLED = 0x10000
  }

  private fun isInitialized(): Boolean {
    return this::sceneObjectSystem.isInitialized
  }

  override fun execute() {
    // While inactive nothing runs, including the lazy initialization.
    if (!active) return

    if (!isInitialized()) {
      sceneObjectSystem = systemManager.findSystem(SceneObjectSystem::class)

      // The toolkit grab systems are replaced by ISDK's own grab handling
      systemManager.unregisterSystem(GrabbableSystem::class)
      systemManager.unregisterSystem(GrabbableFollowableSystem::class)
      api.init(getScene().handle)

      // Settings stored while uninitialized are applied here, because their setters skip the api
      // until sceneObjectSystem is set.
      api.enableDebugTools(debugToolsEnabled)
      api.enableTransformers(transformersEnabled)
      api.setScenePointerDistance(pointerDistance)
    }

    // if external input is present, we don't want to process any new input events
    if (externalControllerInputHandlers.any { it.areControllersInUse() }) return

    // Without a data model the frame ends before the clock is updated, so the next delta spans the
    // skipped time.
    val dataModel = EntityContext.getDataModel() ?: return

    val time = System.currentTimeMillis()

    // On the first tick the previous time is set one millisecond back, so the first delta is 0.001
    // s rather than the full clock value.
    if (lastTimeMillis == 0L) {
      lastTimeMillis = time - 1
    }

    // Absolute time in seconds, e.g. 2500 ms gives 2.5.
    val timeInSeconds = time.toDouble() * 0.001

    var timeDelta = (time - lastTimeMillis).toDouble()
    lastTimeMillis = time

    // Delta in seconds: a 16 ms gap yields 0.016.
    timeDelta *= 0.001

    // Panel properties are pushed before tick so that the tick works with this frame's panel
    // state.
    updatePanelData()

    var pointerEvents = api.tick(dataModel.handle, timeDelta, timeInSeconds)

    if (pointerEvents != null) {
      for (event in pointerEvents) {
        // getOrDefault returns a fresh zeroed record for a new source without storing it, which is
        // why the record is written back after the update.
        val controllerUseInfo = controllerUseCountMap.getOrDefault(event.source, ControllerUseInfo())
        // Captured before the update so that emitInputEvents can see the select transition, e.g. 0
        // to 1 on a new select.
        val oldSelectCount = controllerUseInfo.selectCount
        if (event.type == PointerEventType.Hover.id) {
          ++controllerUseInfo.hoverCount
        } else if (event.type == PointerEventType.Unhover.id) {
          --controllerUseInfo.hoverCount
        } else if (event.type == PointerEventType.Select.id) {
          // Scroll selects are counted apart from ordinary selects: they still block external
          // handlers below, but they do not drive the trigger synthesis in emitInputEvents.
          if (event.semanticType == SemanticType.Scroll.id) {
            ++controllerUseInfo.scrollCount
          } else {
            ++controllerUseInfo.selectCount
          }
        } else if (event.type == PointerEventType.Unselect.id) {
          if (event.semanticType == SemanticType.Scroll.id) {
            --controllerUseInfo.scrollCount
          } else {
            --controllerUseInfo.selectCount
          }
        }
        controllerUseCountMap[event.source] = controllerUseInfo

        if (event.semanticType == SemanticType.Grab.id) {
          if (event.type == PointerEventType.Select.id) {
            val e = event.hitInfo.entity
            if (e != null) {
              grabEntityCountMap[e] = grabEntityCountMap.getOrDefault(e, 0) + 1
            }
          } else if (event.type == PointerEventType.Unselect.id) {
            if (event.hitInfo.entity != null) {
              grabEntityCountMap[event.hitInfo.entity!!] =
                  grabEntityCountMap.getOrDefault(event.hitInfo.entity!!, 0) - 1
            }
          }
          // Pruning runs after every grab event, so an Unselect without a matching Select, which
          // gives a count of -1, leaves no entry.
          grabEntityCountMap.entries.removeIf { (entity, count) -> count <= 0 }
        }

        // only care about pointer events that hit an entity
        if (event.hitInfo.entity != null) {
          // Both select counts are passed so that the panel path can derive a trigger press or
          // release.
          emitInputEvents(event, oldSelectCount, controllerUseInfo.selectCount)
        }
      }
    }

    // for all controllers that are using ISDK thru panel input or scrollables, block input from any
    // other system
    for (key in controllerUseCountMap.keys) {
      // Blocking is reasserted every frame for each controller with an active select or scroll.
      val controllerUseInfo = controllerUseCountMap.getOrDefault(key, ControllerUseInfo())
      // block input for the controller if it is currently selecting or scrolling a UI element
      if (controllerUseInfo.selectCount > 0 || controllerUseInfo.scrollCount > 0) {
        externalControllerInputHandlers.forEach { handler ->
          handler.setControllerInputResult(key, true)
        }
      }
    }

    // for all local active controllers with no ISDK hover or select, forward their input as
    // input without an intersection
    Query.where { has(Controller.id) }
        .filter { isLocal().and(by(Controller.isActiveData).isEqualTo(true)) }
        .eval()
        .forEach { entity ->
          val componentId =
              requireNotNull(EntityContext.getComponentManager()).typeID(Controller::class)
          // The Controller is read into a pooled instance borrowed by entity id; recycle returns
          // it to the pool.
          val controller =
              entity.tryReadIntoComponent(
                  entity.dataModel.getOrCreatePool(Controller::class).borrow(entity.id), componentId)
                  as Controller?

          if (controller != null) {
            val controllerUseInfo = controllerUseCountMap.getOrDefault(entity, ControllerUseInfo())
            // Only controllers with no hover and no select get no-intersection input; scrolling
            // alone does not stop it.
            if (controllerUseInfo.hoverCount == 0 && controllerUseInfo.selectCount == 0) {
              val buttonState = controller.buttonState
              val changedButtons = controller.changedButtons
              getScene().onNoIntersectionInput(entity, changedButtons, buttonState)
              controller.recycle()
            }
          }
        }
  }

  /**
   * Drops the entity's interactable observers and any panel-handle hover tracked with this entity
   * as the hit target.
   */
  override fun delete(entity: Entity) {
    interactableObserverMap.remove(entity.id)
    panelHandleHoverTracking.removeAll { it.first == entity.id }
  }

  private fun emitInputEvents(event: PointerEvent, oldSelectCount: Int, newSelectCount: Int) {
    // Observers see every event that hits an entity, including those the panel-handle filter later
    // skips.
    notifyObservers(event)

    // The caller invokes this only when the hit entity is non-null.
    val hitEntity = event.hitInfo.entity!!
    // getNow(null) yields null while the scene object future is pending, so such hits reach
    // observers but not the panel or scene input.
    val panelObject = sceneObjectSystem.getSceneObject(hitEntity)?.getNow(null)
    if (panelObject != null && !shouldSkipPanelHandleEvent(event)) {
      panelObject.onPointerEvent(event.hitInfo, event.type, event.source,
          event.scrollInfo, event.semanticType)
      val sourceEntity = event.source
      val componentId =
          requireNotNull(EntityContext.getComponentManager()).typeID(Controller::class)
      val controller =
          sourceEntity.tryReadIntoComponent(
              sourceEntity.dataModel.getOrCreatePool(Controller::class).borrow(sourceEntity.id), componentId)
              as Controller?

      if (controller != null) {
        var buttonState = controller.buttonState
        var changedButtons = controller.changedButtons
        val scene = getScene()
        // with no physical button input, synthesize a trigger press from the select count change
        if (buttonState == 0 && changedButtons == 0 && (oldSelectCount > 0 || newSelectCount > 0)) {
          val hand = getHandForPointerEvent(event)
          // The hand comes from the pointer-type bits; with neither hand bit set the mask is 0, so
          // nothing is synthesized.
          val triggerButtonMask = when (hand) {
              Hand.LEFT -> ButtonBits.ButtonTriggerL
              Hand.RIGHT -> ButtonBits.ButtonTriggerR
              else -> 0
          }
          // Count 0 to 1 is a press: the trigger is both held and changed.
          if (oldSelectCount == 0 && newSelectCount > 0) {
            buttonState = triggerButtonMask
            changedButtons = buttonState
          } else if (oldSelectCount > 0 && newSelectCount == 0) {
            // Count above 0 down to 0 is a release: the trigger is changed while nothing is held.
            changedButtons = triggerButtonMask
          } else if (oldSelectCount > 0 && newSelectCount > 0) {
            // Staying above 0 holds the trigger without a change, e.g. 2 to 1 sends held only.
            buttonState = triggerButtonMask
          }
        }
        scene.onInput(event.hitInfo, event.source, changedButtons, buttonState)
        controller.recycle()
      }
    }
  }

  fun registerObserver(observer: (PointerEvent) -> Unit) {
    observers.add(observer)
  }

  fun unregisterObserver(observer: (PointerEvent) -> Unit) {
    observers.remove(observer)
  }

  fun notifyObservers(event: PointerEvent) {
    // Global observers fire first, then the observers registered for the hit entity, each in
    // registration order.
    observers.forEach { it(event) }
    val entityId = event.hitInfo.entity?.id
    if (entityId != null) {
      interactableObserverMap[entityId]?.forEach { entry -> entry.observer(event) }
    }
  }

  fun registerInteractableObserver(
      entity: Entity,
      observer: (PointerEvent) -> Unit
  ): InteractableObserverHandle {
    val id = observerIdCounter.incrementAndGet()
    val entityId = entity.id

    val observers = interactableObserverMap.getOrPut(entityId) { mutableListOf() }
    observers.add(ObserverEntry(id, observer))

    val handle = InteractableObserverHandle(id, entity.id)
    return handle
  }

  fun unregisterInteractableObserver(handle: InteractableObserverHandle) {
    // Unknown handles or entities are ignored; an emptied list stays under the entity id until
    // delete or clearInteractableObservers.
    interactableObserverMap[handle.entityId]?.let { observerMap ->
      observerMap.removeAll { entry -> entry.id == handle.id }
    }
  }

  fun registerExternalControllerInputHandler(handler: ExternalControllerInputHandler) {
    externalControllerInputHandlers.add(handler)
  }

  fun unregisterExternalControllerInputHandler(handler: ExternalControllerInputHandler) {
    // removeIf with equality drops every registration of the handler, whereas unregisterObserver
    // removes only the first matching observer.
    externalControllerInputHandlers.removeIf { it == handler }
  }

  fun clearInteractableObservers(entity: Entity) {
    interactableObserverMap.remove(entity.id)
  }

  override fun getDependencies(): SystemDependencies {
    return SystemDependencies()
  }

  fun getHandForPointerEvent(pointerEvent: PointerEvent): Hand? {
    val typeInfo = pointerEvent.pointerType
    // LEFT is checked first, so a pointer type carrying both hand bits reports LEFT.
    if (typeInfo and PointerTypeBits.LEFT == PointerTypeBits.LEFT) {
      return Hand.LEFT
    }
    if (typeInfo and PointerTypeBits.RIGHT == PointerTypeBits.RIGHT) {
      return Hand.RIGHT
    }
    return null
  }

  fun getInteractionEventSourceBehavior(
      pointerEvent: PointerEvent
  ): InteractionEventSourceBehavior? {
    val typeInfo = pointerEvent.pointerType
    // Flags are tested in a fixed order and the first match wins.
    if (typeInfo and PointerTypeBits.COLLIDER_HOVER_CONTACT_ACTUATE ==
        PointerTypeBits.COLLIDER_HOVER_CONTACT_ACTUATE) {
      return InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE
    }
    if (typeInfo and PointerTypeBits.COLLIDER_HOVER_SIGNAL_ACTUATE ==
        PointerTypeBits.COLLIDER_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.COLLIDER_HOVER_SIGNAL_ACTUATE
    }
    if (typeInfo and PointerTypeBits.FAR_FIELD_HOVER_SIGNAL_ACTUATE ==
        PointerTypeBits.FAR_FIELD_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE
    }
    if (typeInfo and PointerTypeBits.SIGNAL_HOVER_SIGNAL_ACTUATE ==
        PointerTypeBits.SIGNAL_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.SIGNAL_HOVER_SIGNAL_ACTUATE
    }
    if (typeInfo and PointerTypeBits.IMPLICIT_HOVER_SIGNAL_ACTUATE ==
        PointerTypeBits.IMPLICIT_HOVER_SIGNAL_ACTUATE) {
      return InteractionEventSourceBehavior.IMPLICIT_HOVER_SIGNAL_ACTUATE
    }
    return null
  }

  /**
   * Gets the identifier for a decorator to fetch info for the given PointerEvent, if it is present
   */
  fun getEventDecoratorId(decoratorName: String): Long {
    // Decorator ids come from the api, which exists only after execute has run init.
    if (!isInitialized()) {
      throw RuntimeException("ISDK System is not initialized. Must have had execute() called at least once.")
    }
    return api.getEventDecoratorId(decoratorName)
  }

  /**
   * Fetches the value for the event associated with the given event id and decorator keyed on a Long
   * type, else returns null
   */
  fun getEventDecoratorValueLong(pointerEvent: PointerEvent, decoratorId: Long): Long? {
    return api.getEventDecoratorValueLong(pointerEvent.eventId, decoratorId)
  }

  /**
   * Panel handle hovers that are currently tracked, keyed by (hit entity id, source entity id).
   */
  private val panelHandleHoverTracking = mutableSetOf<Pair<Long, Long>>()

  /**
   * Name of the decorator whose presence on an event marks it as a panel-handle segment event.
   */
  private val PANEL_HANDLE_SEGMENT_TYPE = "panelSegmentType"

  // Cache the decorator id for panel hole events to avoid repeated lookups.
  private var panelSegmentTypeDecoratorId: Long? = null

  private fun hasPanelSegmentTypeDecorator(event: PointerEvent): Boolean {
    if (panelSegmentTypeDecoratorId == null) {
      // The id is looked up once and cached; destroy clears the cache.
      panelSegmentTypeDecoratorId = api.getEventDecoratorId(PANEL_HANDLE_SEGMENT_TYPE)
    }
    val decoratorId = panelSegmentTypeDecoratorId ?: return false
    // Only the presence of a value decides the result, not the value itself.
    return api.getEventDecoratorValueLong(event.eventId, decoratorId) != null
  }

  private fun shouldSkipPanelHandleEvent(event: PointerEvent): Boolean {
    // Events that hit no entity are never skipped.
    val entityId = event.hitInfo.entity?.id ?: return false
    val sourceId = event.source.id
    val trackingKey = Pair(entityId, sourceId)
    val hasDecorator = hasPanelSegmentTypeDecorator(event)

    // Example for one (hit, source) pair: a decorated Hover adds the pair and is skipped; a later
    // undecorated Select on the same pair is still skipped; the Unhover removes the pair and is
    // skipped; an Unhover with no tracked pair passes through.
    return when (event.type) {
      PointerEventType.Hover.id -> {
        // Skip and track HOVER if it has the panel segment decorator.
        if (hasDecorator) {
          panelHandleHoverTracking.add(trackingKey)
          true
        } else false
      }
      PointerEventType.Unhover.id -> {
        // Skip UNHOVER if a HOVER was tracked for this pair.
        panelHandleHoverTracking.remove(trackingKey)
      }
      else -> {
        // Skip other events if they have the panel segment decorator, or if a HOVER is still
        // tracked for this pair.
        hasDecorator || panelHandleHoverTracking.contains(trackingKey)
      }
    }
  }

  /**
   * Runs only for panels whose Panel, dimension, curvature or Transform component changed; a panel
   * whose scene object is not ready yet is skipped by this pass.
   */
  private fun updatePanelData() {
    // push changed panel properties to ISDK
    Query.where {
          has(Panel.id)
              .and(
                  changed(Panel.id)
                      .or(changed(IsdkPanelDimensions.id))
                      .or(changed(IsdkCurvedPanel.id))
                      .or(changed(Transform.id)))
        }
        .eval()
        .forEach { entity ->
          val so = sceneObjectSystem.getSceneObject(entity)
          if (so != null) {
            val obj = so.getNow(null)

            if (obj == null) {
              return@forEach
            }
            (obj as PanelSceneObject).updateIsdkComponentProperties(entity)
          }
        }
  }

  /**
   * The counters are mutable so that the record fetched in execute can be updated in place before
   * it is stored back.
   */
  private data class ControllerUseInfo(
      var hoverCount: Int = 0,
      var selectCount: Int = 0,
      var scrollCount: Int = 0
  )

  override fun destroy() {
    /**
     * The api is destroyed only if init ran; the cached decorator id is cleared so that a later
     * lookup fetches it again.
     */
    if (isInitialized()) {
      api.destroy()
    }
    panelSegmentTypeDecoratorId = null
    super.destroy()
  }
}
