/*
 * Turns controller hits on a panel into Android MotionEvents and sends them to the panel's
 * display. onInput scales the hit's texture coordinate to pixels and settles which controller owns
 * hover (hoveringEntity_) and which holds the press lock (lockedInputEntity_). It then sends
 * scroll, down/up, move or hover-move events, but only when the calling controller owns hover and
 * no other controller holds the lock. Every call records the controller's last position, press
 * state and down time in lastMotionInfo_. Hover handoff and stopInput read that record to close a
 * controller's stream with HOVER_EXIT and, for stopInput, a pending UP.
 */
package com.meta.spatial.runtime

import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Hand
import com.meta.spatial.core.SpatialContext
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.isSpatialSimPlatform
import kotlin.math.abs

/**
 * clickButtons is a bit mask: only its bits in the changed and current button states count as
 * clicks, while the thumbstick direction bits drive scrolling whatever this mask holds.
 */
class PanelInputListener internal constructor(
    private val ctx: SpatialContext,
    private val clickButtons: Int,
    private val scene_: Scene
) : InputListener {
  public companion object {
    @JvmStatic
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.INPUT, "PanelInputListener")
    /**
     * When true (default), synthesizes a real HOVER_ENTER dispatch on press when the pressing
     * controller isn't the current hover owner.
     *
     * Set to false to transfer hover ownership without dispatching.
     */
    @JvmStatic @Volatile
    var synthesizeHoverEnterOnPress: Boolean = true
  }

  /**
   * At most one controller owns hover at a time; it is claimed lazily when nobody owns it, or
   * taken on press, and cleared only by stopInput for that controller.
   */
  private var hoveringEntity_: Entity? = null
  /**
   * Set when the hovering controller begins pressing and cleared when it reports no click buttons
   * or stops; while it is set, no other controller's events are sent.
   */
  private var lockedInputEntity_: Entity? = null
  /**
   * Overwritten on every onInput call, including calls whose events were blocked, and removed in
   * stopInput.
   */
  private val lastMotionInfo_ = HashMap<Entity, LastMotionInfo>()
  /**
   * Each scroll step sends ±1 × 0.1 = ±0.1 on the axis.
   */
  private val SCROLL_MULTIPLIER = 0.1f

  private fun injectScrollEvent(
      panelDisplay: PanelDisplay,
      now: Long,
      x: Float,
      y: Float,
      hscroll: Float,
      vscroll: Float,
      id: Int
  ) {
    // Builds a single-pointer ACTION_SCROLL at (x, y), with both times set to now and the
    // controller id passed as the event's device id; the event is recycled once dispatched.
    val coords = MotionEvent.PointerCoords()
    coords.x = x
    coords.y = y
    coords.setAxisValue(MotionEvent.AXIS_HSCROLL, hscroll)
    coords.setAxisValue(MotionEvent.AXIS_VSCROLL, vscroll)
    val props = MotionEvent.PointerProperties()
    props.id = 0
    val event =
        MotionEvent.obtain(
            now,
            now,
            MotionEvent.ACTION_SCROLL,
            1,
            arrayOf(props),
            arrayOf(coords),
            0,
            0,
            1f,
            1f,
            id,
            0,
            InputDevice.SOURCE_CLASS_POINTER,
            0)
    panelDisplay.dispatchEvent(event, true)
    event.recycle()
  }

  private fun getPanelDisplay(sceneObject: SceneObject?): PanelDisplay? {
    // The receiver must be a PanelSceneObject, since any other type or null makes the cast throw;
    // a null display makes onInput return false.
    return (sceneObject as PanelSceneObject).display
  }

  /**
   * Sends HOVER_EXIT for the given evicted controller if its last motion info indicates hover state
   * (not pressed). No-ops if the controller has no entry in `lastMotionInfo_` or if it's in a
   * pressed state.
   */
  private fun sendHoverExitForController(panelDisplay: PanelDisplay, controller: Entity) {
    // A pressed controller gets no hover exit here, and its record stays in the map.
    val lastInfo = lastMotionInfo_[controller] ?: return
    if (lastInfo.pressed) return
    val now = SystemClock.uptimeMillis()
    // The pointer first hover-moves to (-1, -1), outside the panel's pixel range, and then exits
    // there; both events use the evicted controller's id and its recorded down time.
    var event =
        obtainMotionEvent(
            lastInfo.downTime,
            now,
            MotionEvent.ACTION_HOVER_MOVE,
            -1f,
            -1f,
            controller.id.toInt())
    event.source = InputDevice.SOURCE_CLASS_POINTER
    panelDisplay.dispatchEvent(event, true)
    event.recycle()
    event =
        obtainMotionEvent(
            lastInfo.downTime,
            now,
            MotionEvent.ACTION_HOVER_EXIT,
            -1f,
            -1f,
            controller.id.toInt())
    event.source = InputDevice.SOURCE_CLASS_POINTER
    panelDisplay.dispatchEvent(event, true)
    event.recycle()
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      val (message, attributes) =
          "Sent HOVER_EXIT for evicted controller" to mapOf("entityId" to controller.id)
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, message, attributes)
    }
  }

  /**
   * Caller owns the returned event and must recycle it; the controller id goes in as the device id
   * on both paths, and only the sim path sets the source and flags inside the event.
   */
  fun obtainMotionEvent(
      downTime: Long,
      eventTime: Long,
      action: Int,
      locX: Float,
      locY: Float,
      sourceOfInput: Int
  ): MotionEvent {
    if (isSpatialSimPlatform()) {
      val props = MotionEvent.PointerProperties()
      props.id = 0
      val coords = MotionEvent.PointerCoords()
      coords.x = locX
      coords.y = locY
      coords.pressure = 1f
      coords.size = 1f
      // Reads a system property through reflection; any failure, including a missing class or
      // method, counts as not pressed.
      val spatialKeyPressed =
          try {
            @Suppress("PrivateApi")
            val sysPropClass = Class.forName("android.os.SystemProperties")
            val getMethod =
                sysPropClass.getMethod("get", String::class.java, String::class.java)
            getMethod.invoke(null, "debug.meta.spatialsim.focus_key_pressed", "0") == "1"
          } catch (e: Exception) {
            false
          }

      // AMOTION_EVENT_FLAG_NO_FOCUS_CHANGE is set unless the property reads exactly "1".
      val flags = if (spatialKeyPressed) 0 else AMOTION_EVENT_FLAG_NO_FOCUS_CHANGE
      return MotionEvent.obtain(
          downTime,
          eventTime,
          action,
          1,
          arrayOf(props),
          arrayOf(coords),
          0,
          0,
          1f,
          1f,
          sourceOfInput,
          0,
          InputDevice.SOURCE_CLASS_POINTER,
          flags)
    } else {
      return MotionEvent.obtain(
          downTime,
          eventTime,
          action,
          locX,
          locY,
          1.0f,
          1.0f,
          0,
          1.0f,
          1.0f,
          sourceOfInput,
          0)
    }
  }

  override fun onInput(
      receiver: SceneObject,
      hitInfo: HitInfo,
      sourceOfInput: Entity,
      changedIn: Int,
      buttonState: Int,
      downTime: Long
  ): Boolean {
    // changedIn marks buttons that changed in either direction, so a release gives justPressed
    // true with pressing false, which becomes ACTION_UP below.
    val justPressedMask = changedIn and clickButtons
    val currentClickButtons = buttonState and clickButtons
    val justPressed = justPressedMask != 0
    val pressing = currentClickButtons != 0

    val panelDisplay = getPanelDisplay(receiver) ?: return false
    // Example: texture coordinate (0.5, 0.25) on a 1000 × 800 panel gives pixel (500, 200).
    val locX = hitInfo.textureCoordinate.x * panelDisplay.widthInPx
    val locY = hitInfo.textureCoordinate.y * panelDisplay.heightInPx
    val now = SystemClock.uptimeMillis()

    var vertScroll: Float = 0f
    var horzScroll: Float = 0f

    // Later checks win: holding up and down together leaves vertScroll at -1, and left with right
    // leaves horzScroll at +1.
    if ((buttonState and (ButtonBits.ButtonThumbLU or ButtonBits.ButtonThumbRU)) != 0) {
      vertScroll = 1f
    }
    if ((buttonState and (ButtonBits.ButtonThumbLD or ButtonBits.ButtonThumbRD)) != 0) {
      vertScroll = -1f
    }
    if ((buttonState and (ButtonBits.ButtonThumbLL or ButtonBits.ButtonThumbRL)) != 0) {
      horzScroll = -1f
    }
    if ((buttonState and (ButtonBits.ButtonThumbLR or ButtonBits.ButtonThumbRR)) != 0) {
      horzScroll = 1f
    }

    // A press claims hover when the lock is free or already held by this controller; return@run
    // then skips the lazy claim below.
    run {
      if (pressing) {
        val lockedEntity = lockedInputEntity_
        if (lockedEntity == null || lockedEntity == sourceOfInput) {
          // Determine if this press is a hover handoff: owner already exists but is a
          // different entity. Capture this BEFORE reassigning hoverEntity_.
          val prevOwner = hoveringEntity_
          // Read before hoveringEntity_ is overwritten, since after that the previous owner could
          // no longer be told apart.
          val isHandoff = prevOwner != null && prevOwner != sourceOfInput

          hoveringEntity_ = sourceOfInput

          // If we just claimed ownership from a different entity and they were in hover
          // state (not pressed), send them HOVER_EXIT.
          if (isHandoff && prevOwner != null) {
            // Uses the previous owner's recorded state, so it sends nothing if that owner was last
            // seen pressing.
            sendHoverExitForController(panelDisplay, prevOwner)
          }

          // Synthesize ACTION_HOVER_ENTER when the pressing controller is claiming
          // ownership (including after a handoff). Only fires if the pressing controller
          // wasn't already the hover owner.
          if (prevOwner != sourceOfInput && synthesizeHoverEnterOnPress) {
            val enterEvent =
                obtainMotionEvent(
                    downTime,
                    now,
                    MotionEvent.ACTION_HOVER_ENTER,
                    locX,
                    locY,
                    sourceOfInput.id.toInt())
            enterEvent.source = InputDevice.SOURCE_CLASS_POINTER
            panelDisplay.dispatchEvent(enterEvent, true)
            enterEvent.recycle()
            if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
              val (message, attributes) =
                  "Sent HOVER_ENTER for new hover owner" to mapOf("entityId" to sourceOfInput.id)
              SpatialLogger.log(
                  SpatialLogger.Level.DEBUG,
                  logger.category,
                  logger.scopeName,
                  message,
                  attributes)
            }
          }
          return@run
        }
      }
      // Reached when not pressing, or when pressing while another controller holds the lock; hover
      // is only taken when unowned, so a controller that merely hovers never takes hover from
      // another.
      if (hoveringEntity_ == null) {
        // Hover not owned — lazy claim.
        hoveringEntity_ = sourceOfInput
        if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
          val (message, attributes) = "Claiming hover" to mapOf("entityId" to sourceOfInput.id)
          SpatialLogger.log(
              SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, message, attributes)
        }
      }
    }
    val hovering = hoveringEntity_ == sourceOfInput
    val lockedEntity = lockedInputEntity_
    if ((lockedEntity == null || lockedEntity == sourceOfInput) && hovering) {
      // Scroll is sent before the press or move event of the same call.
      if (abs(horzScroll) > 0 || abs(vertScroll) > 0) {
        injectScrollEvent(
            panelDisplay,
            now,
            locX,
            locY,
            horzScroll * SCROLL_MULTIPLIER,
            vertScroll * SCROLL_MULTIPLIER,
            sourceOfInput.id.toInt())
      }
      // The lock is taken on the first pressing call and dropped on the first call without click
      // buttons.
      if (pressing) {
        if (lockedInputEntity_ == null) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
            val (message, attributes) =
                "Locking controller" to mapOf("entityId" to sourceOfInput.id)
            SpatialLogger.log(
                SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, message, attributes)
          }
          lockedInputEntity_ = sourceOfInput
        }
      } else {
        if (lockedInputEntity_ != null) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
            val (message, attributes) =
                "Unlocking controller" to mapOf("entityId" to sourceOfInput.id)
            SpatialLogger.log(
                SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, message, attributes)
          }
          lockedInputEntity_ = null
        }
      }

      var motionEvent: MotionEvent? = null
      // justPressed with pressing gives DOWN, justPressed without pressing gives UP, pressing
      // alone gives MOVE, and neither gives HOVER_MOVE.
      if (justPressed) {
        if (!pressing) {
          // The sound and haptic fire on release, and the released bits in justPressedMask pick
          // the hand.
          scene_.playSound(
              SceneAudioAsset.loadLocalFile("data/common/audio/ui_press_direct.ogg"),
              hitInfo.point)
          val isLeftHand = (ButtonBits.LeftButtonMask and justPressedMask) != 0
          val spatialInterface =
              ctx.getSystemService(SpatialInterface::class.java) as SpatialInterface
          spatialInterface.applyHapticFeedback(
              if (isLeftHand) Hand.LEFT else Hand.RIGHT, 0.3f, 30000000L, 128.0f)
        }
        val action =
            if (pressing) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP
        motionEvent =
            obtainMotionEvent(downTime, now, action, locX, locY, sourceOfInput.id.toInt())
      } else {
        val action =
            if (pressing) MotionEvent.ACTION_MOVE else MotionEvent.ACTION_HOVER_MOVE
        motionEvent =
            obtainMotionEvent(downTime, now, action, locX, locY, sourceOfInput.id.toInt())
      }
      motionEvent.source = InputDevice.SOURCE_CLASS_POINTER
      // The second argument is true only for plain hover moves, and false for DOWN, UP and MOVE.
      panelDisplay.dispatchEvent(motionEvent, !pressing && !justPressed)
      motionEvent.recycle()
    }
    // Recorded even when this controller's events were blocked, so a later handoff or stopInput
    // still knows its last position and press state.
    lastMotionInfo_[sourceOfInput] = LastMotionInfo(locX, locY, pressing, downTime)
    return true
  }

  override fun stopInput(receiver: SceneObject, sourceOfInput: Entity, downTime: Long) {
    // A controller with no record returns here, leaving hover and lock untouched.
    val lastInfo = lastMotionInfo_[sourceOfInput] ?: return
    val isHovering = hoveringEntity_ == sourceOfInput
    val isLocked = lockedInputEntity_ == sourceOfInput
    if ((lockedInputEntity_ == null || isLocked) && isHovering) {
      val now = SystemClock.uptimeMillis()
      // A press still open is closed with UP at the last recorded position and down time, before
      // the hover exit.
      if (lastInfo.pressed) {
        val upEvent =
            obtainMotionEvent(
                lastInfo.downTime,
                now,
                MotionEvent.ACTION_UP,
                lastInfo.lastX,
                lastInfo.lastY,
                sourceOfInput.id.toInt())
        getPanelDisplay(receiver)?.dispatchEvent(upEvent, false)
        upEvent.recycle()
      }
      val hoverEvent =
          obtainMotionEvent(
              lastInfo.downTime,
              now,
              MotionEvent.ACTION_HOVER_EXIT,
              lastInfo.lastX,
              lastInfo.lastY,
              sourceOfInput.id.toInt())
      hoverEvent.source = InputDevice.SOURCE_CLASS_POINTER
      getPanelDisplay(receiver)?.dispatchEvent(hoverEvent, true)
      hoverEvent.recycle()
    }
    // The record goes first; lock and hover are then released only if this controller held them.
    lastMotionInfo_.remove(sourceOfInput)
    if (lockedInputEntity_ == sourceOfInput) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
        val (message, attributes) =
            "Releasing controller" to mapOf("entityId" to sourceOfInput.id)
        SpatialLogger.log(
            SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, message, attributes)
      }
      lockedInputEntity_ = null
    }
    if (hoveringEntity_ == sourceOfInput) {
      if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
        val (message, attributes) = "Releasing hover" to mapOf("entityId" to sourceOfInput.id)
        SpatialLogger.log(
            SpatialLogger.Level.DEBUG, logger.category, logger.scopeName, message, attributes)
      }
      hoveringEntity_ = null
    }
  }
}
