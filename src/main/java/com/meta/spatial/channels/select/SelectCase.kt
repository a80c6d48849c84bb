/*
 * Pairs a Channel of some ChannelMessage type with a suspending handler for a message received
 * from it.
 */
package com.meta.spatial.channels.select

import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelMessage

public sealed class SelectCase<T : ChannelMessage> {
  public data class Receive<T : ChannelMessage>(
      val channel: Channel<T>,
      val handler: suspend (T) -> Unit,
  ) : SelectCase<T>()
}
