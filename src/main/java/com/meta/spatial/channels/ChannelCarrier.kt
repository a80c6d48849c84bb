package com.meta.spatial.channels

/**
 * Interface for request messages that carry a reply channel.
 *
 * @param T the type of the response message
 * @property responseChannel a reference to the channel where the response should be sent
 */
interface ChannelCarrier<T : ChannelMessage> {
  /**
   * Typed with T so the reply channel carries only the response type; the receiver resolves it
   * through the broker.
   */
  val responseChannel: ChannelRef<T>?
}
