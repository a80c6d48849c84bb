/*
 * On each execute, builds the local player's avatar entity if it does not exist yet, with a
 * Transform and a player-controlled AvatarBody. It then routes local, active attachment entities
 * into that body's head, root and hand slots. tryGetLocalPlayerAvatarBody returns null until the
 * first execute has run.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase

class PlayerBodyAttachmentSystem : SystemBase() {
  /**
   * Assigned only once, on the first execute; the isInitialized checks guard every read before
   * that.
   */
  private lateinit var localPlayerAvatar_: Entity

  fun tryGetLocalPlayerAvatarBody(): AvatarBody? {
    if (!::localPlayerAvatar_.isInitialized) {
      return null
    }
    return localPlayerAvatar_.getComponent<AvatarBody>()
  }

  override fun execute() {

    if (!::localPlayerAvatar_.isInitialized) {
      localPlayerAvatar_ =
          Entity.create(listOf(Transform(), AvatarBody().apply { isPlayerControlled = true }))
    }

    // Only entities whose attachment or controller changed are revisited, so a slot is set when an
    // attachment appears or its controller state moves.
    val updatedAttachments =
        Query.where { has(AvatarAttachment.id).and(changed(AvatarAttachment.id, Controller.id)) }
            .eval()
    updatedAttachments
        .filter {
          // A missing controller counts as active
          val controller = it.tryGetComponent<Controller>()
          val isActive = controller?.isActive ?: true
          // isActive is copied out first, because the controller is recycled before the filter
          // returns.
          controller?.recycle()
          it.isLocal() && isActive
        }
        .forEach {
          val avatarBody = localPlayerAvatar_.getComponent<AvatarBody>()
          val attachment = it.getComponent<AvatarAttachment>()
          // Controller and hand attachments share leftHand and rightHand; when both change in one
          // pass, the entity processed later wins. Any other type string is ignored.
          when (attachment.type) {
            "head" ->
                if (avatarBody.head != it) {
                  avatarBody.head = it
                  // The body is written back only when the slot really changes, so an unchanged
                  // attachment causes no write.
                  localPlayerAvatar_.setComponent(avatarBody)
                }
            "root" ->
                if (avatarBody.root != it) {
                  avatarBody.root = it
                  localPlayerAvatar_.setComponent(avatarBody)
                }
            "left_controller" ->
                if (avatarBody.leftHand != it) {
                  avatarBody.leftHand = it
                  localPlayerAvatar_.setComponent(avatarBody)
                }
            "right_controller" ->
                if (avatarBody.rightHand != it) {
                  avatarBody.rightHand = it
                  localPlayerAvatar_.setComponent(avatarBody)
                }
            "left_hand" ->
                if (avatarBody.leftHand != it) {
                  avatarBody.leftHand = it
                  localPlayerAvatar_.setComponent(avatarBody)
                }
            "right_hand" ->
                if (avatarBody.rightHand != it) {
                  avatarBody.rightHand = it
                  localPlayerAvatar_.setComponent(avatarBody)
                }
          }
          // Both components are recycled after each entity is handled, whether or not a slot
          // changed.
          avatarBody.recycle()
          attachment.recycle()
        }
  }
}
