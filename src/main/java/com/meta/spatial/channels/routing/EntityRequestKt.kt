package com.meta.spatial.channels.routing

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.impl.InProcessChannel
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Send a response back through the request's response channel.
 *
 * ## Example
 * ```kotlin
 * // In the NPC's handler:
 * requestChannel.consumeEach { request ->
 *     val path = findPath(request.destination)
 *     request.respond(path)  // Sends back to requester
 * }
 * ```
 */
suspend fun <Response> EntityRequest<Response>.respond(response: Response) {
  // A missing channel, or one that resolves to null, throws IllegalStateException instead of
  // dropping the reply.
  val ch = responseChannel?.resolve()
      ?: error("No response channel on request")
  ch.send(response)
}

/**
 * Try to respond without suspending.
 *
 * @return true if sent, false if channel is full or missing
 */
fun <Response : Any> EntityRequest<Response>.tryRespond(response: Response): Boolean {
  // Unlike respond, a missing channel is reported as false rather than thrown.
  val ch = responseChannel?.resolve() ?: return false
  return ch.trySend(response)
}

/**
 * Request-response pattern: send a request and wait for a response.
 *
 * Creates a temporary response channel, sends the request with it,
 * waits for the response, and cleans up.
 *
 * ## Example
 * ```kotlin
 * val path: List<Vec3> = router.requestResponse(
 *     entityId = npcId,
 *     request = PathToRequest(npcId, destination, null)
 * )
 * ```
 *
 * @param request The request (response channel will be set)
 * @param timeout Maximum time to wait for response
 * @return The response
 */
suspend inline fun <reified Req : EntityRequest<Resp>, reified Resp : Any> ObjectChannel<Req>.requestResponse(
    request: Req,
    timeout: Duration = 30.seconds,
): Resp {
  // Create temporary response channel
  val responseChannel: ObjectChannel<Resp> = InProcessChannel<Resp>(
      typeToken = Resp::class.qualifiedName ?: Resp::class.java.name,
      capacity = 0,
      onBufferOverflow = BufferOverflow.SUSPEND
  )

  // With capacity 0, a responder's send suspends until this side receives.
  try {
    // Send request with response channel
    val requestWithReply = request.withResponseChannel(responseChannel.toRef()) as Req
    // This send sits outside withTimeout, so the timeout only bounds the wait for the reply.
    send(requestWithReply)

    // Wait for response with timeout
    return withTimeout(timeout) {
      responseChannel.receive()
    }
  } catch (e: TimeoutCancellationException) {
    // Only the timeout is rewrapped; other failures propagate unchanged.
    throw RequestTimeoutException("Request timed out after $timeout for entity ${request.targetEntityId}", e)
  } finally {
    // Runs on success, timeout and failure alike, so the temporary channel is always closed.
    responseChannel.close()
  }
}

/**
 * Request-response through an EntityRouter.
 */
suspend inline fun <reified Req : EntityRequest<Resp>, reified Resp : Any> EntityRouter<Req>.requestResponse(
    entityId: Long,
    request: Req,
    timeout: Duration = 30.seconds,
): Resp {
  // An unknown entity fails here, before any request is sent.
  val channel = get(entityId)
      ?: throw NoRouteException("No route for entity $entityId")
  return channel.requestResponse(request, timeout)
}
