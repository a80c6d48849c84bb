package com.meta.spatial.channels

import com.meta.spatial.channels.exceptions.ChannelResolutionException

/**
 * A typed reference to an in-process [ObjectChannel], for passing the channel inside messages. It
 * carries only the channel's id; the type is not checked on resolution.
 *
 * @param T the type of objects the referenced channel carries
 * @property id the id of the referenced channel
 */
data class ObjectChannelRef<T>(val id: String) {
  /**
   * Looks the channel up in [InProcessRegistry].
   *
   * @throws ChannelResolutionException if no channel with this id is registered, for example after
   *   it was closed
   */
  @Suppress("UNCHECKED_CAST")
  fun resolve(): ObjectChannel<T> =
      InProcessRegistry.lookup(id) as? ObjectChannel<T> ?: throw ChannelResolutionException.notFound(id)
}
