/*
 * Plays short controller vibrations when a panel drag handle is hovered, selected or released.
 * Each public call first turns the input entity into a hand by reading its AvatarAttachment
 * component and matching its type string. It then passes that hand to
 * SpatialInterface.applyHapticFeedback with that event's fixed amplitude, duration and frequency.
 * Entities whose attachment matches neither controller type get no feedback.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Hand
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.toolkit.AvatarAttachment

/**
 * Provides haptic feedback for panel drag handle interactions.
 */
internal object IsdkPanelHandleHaptics {

  // Haptics feedback parameters
  private const val HAPTIC_HOVER_AMPLITUDE = 0.1f
  private const val HAPTIC_HOVER_DURATION_NS = 10000000L // 10ms
  private const val HAPTIC_HOVER_FREQUENCY = 200f

  /**
   * Select is the strongest and longest pulse, 0.45 amplitude for 30 ms against hover's 0.1 for 10
   * ms, and all three events share the 200 frequency.
   */
  private const val HAPTIC_SELECT_AMPLITUDE = 0.45f
  private const val HAPTIC_SELECT_DURATION_NS = 30000000L // 30ms
  private const val HAPTIC_SELECT_FREQUENCY = 200f

  private const val HAPTIC_RELEASE_AMPLITUDE = 0.075f
  private const val HAPTIC_RELEASE_DURATION_NS = 11000000L // 11ms
  private const val HAPTIC_RELEASE_FREQUENCY = 200f

  private fun isLeftController(controllerEntity: Entity): Boolean {
    // requireNotNull throws IllegalArgumentException if EntityContext has no component manager, so
    // this check must run after that manager exists.
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val typeID = componentManager.typeID(AvatarAttachment::class)
    val buffer =
        (controllerEntity.dataModel.getOrCreatePool(AvatarAttachment::class))
            .borrow(controllerEntity.id)
    // A null result, meaning the entity has no AvatarAttachment, makes the comparison below false
    // instead of throwing.
    val avatarAttachment = controllerEntity.tryReadIntoComponent(buffer, typeID) as AvatarAttachment?
    return avatarAttachment?.type == "left_controller"
  }

  /**
   * This repeats the left check with "right_controller", so a right controller's attachment is
   * read twice per lookup.
   */
  private fun isRightController(controllerEntity: Entity): Boolean {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val typeID = componentManager.typeID(AvatarAttachment::class)
    val buffer =
        (controllerEntity.dataModel.getOrCreatePool(AvatarAttachment::class))
            .borrow(controllerEntity.id)
    val avatarAttachment = controllerEntity.tryReadIntoComponent(buffer, typeID) as AvatarAttachment?
    return avatarAttachment?.type == "right_controller"
  }

  private fun getHandFromController(inputSource: Entity): Hand? {
    // Left is tested first, and the type strings must match exactly; any other type, such as a
    // hand attachment, gives null.
    return when {
      isLeftController(inputSource) -> Hand.LEFT
      isRightController(inputSource) -> Hand.RIGHT
      else -> { null } // Controller not recognized, skip haptic feedback
    }
  }

  /** Haptic feedback for hover events. */
  fun playHoverHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {
    val hand = getHandFromController(inputSource) ?: return // Skip haptic if controller not recognized
    spatialInterface.applyHapticFeedback(
        hand,
        HAPTIC_HOVER_AMPLITUDE,
        HAPTIC_HOVER_DURATION_NS,
        HAPTIC_HOVER_FREQUENCY
    )
  }

  /** Haptic feedback for release events. */
  fun playReleaseHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {
    val hand = getHandFromController(inputSource) ?: return // Skip haptic if controller not recognized
    spatialInterface.applyHapticFeedback(
        hand,
        HAPTIC_RELEASE_AMPLITUDE,
        HAPTIC_RELEASE_DURATION_NS,
        HAPTIC_RELEASE_FREQUENCY
    )
  }

  /** Haptic feedback for select events. */
  fun playSelectHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {
    val hand = getHandFromController(inputSource) ?: return // Skip haptic if controller not recognized
    spatialInterface.applyHapticFeedback(
        hand,
        HAPTIC_SELECT_AMPLITUDE,
        HAPTIC_SELECT_DURATION_NS,
        HAPTIC_SELECT_FREQUENCY
    )
  }

  /** Grab haptic feedback for grab events. Not using yet. */
  fun playGrabHapticFeedback(spatialInterface: SpatialInterface, inputSource: Entity) {}
}
