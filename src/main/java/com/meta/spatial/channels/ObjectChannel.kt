package com.meta.spatial.channels

import kotlinx.coroutines.flow.Flow

/**
 * Channel of objects for same-VM communication.
 *
 * @param T the type of objects sent over this channel
 */
interface ObjectChannel<T> {
  /** Identifier of this channel. */
  val id: String

  /** Whether this channel has been closed for receiving. */
  val isClosedForReceive: Boolean

  /** Whether this channel has been closed for sending. */
  val isClosedForSend: Boolean

  /** Sends an object through the channel. */
  suspend fun send(value: T)

  /** Receives an object through the channel. Suspends until a value is available. */
  suspend fun receive(): T

  /**
   * Attempts to send an object without blocking.
   * @return true if the value was sent, false otherwise.
   */
  fun trySend(value: T): Boolean

  /**
   * Attempts to receive an object without blocking.
   * @return the received object, or null if no value is available.
   */
  fun tryReceive(): T?

  /** Closes the channel. */
  fun close()

  /** Returns a [Flow] that emits objects received from this channel. */
  fun asFlow(): Flow<T>

  /** Returns an [ObjectChannelRef] for passing this channel in messages. */
  fun toRef(): ObjectChannelRef<T>
}
