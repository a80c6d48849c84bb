package com.meta.spatial.channels.routing

import com.meta.spatial.channels.ObjectChannelCarrier
import com.meta.spatial.channels.ObjectChannelRef

/**
 * Base interface for entity-targeted requests.
 *
 * Requests include:
 * - A target entity ID for routing
 * - A response channel for replies
 *
 * ## Example
 * ```kotlin
 * @Serializable
 * @RouteKey("targetEntityId")
 * data class PathToRequest(
 *     val targetEntityId: Long,
 *     val destination: Vec3,
 *     override val responseChannel: ObjectChannelRef<List<Vec3>>?
 * ) : EntityRequest<List<Vec3>>
 *
 * // Player sends request to NPC
 * val path = router.requestResponse<List<Vec3>>(
 *     entityId = npcEntityId,
 *     request = PathToRequest(npcEntityId, playerPos, null)
 * )
 * ```
 */
interface EntityRequest<Response> : ObjectChannelCarrier<Response> {
  /** Target entity ID for routing */
  val targetEntityId: Long

  /** Creates a copy with the response channel set */
  fun withResponseChannel(channel: ObjectChannelRef<Response>): EntityRequest<Response>
}
