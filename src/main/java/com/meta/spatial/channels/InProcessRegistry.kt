package com.meta.spatial.channels

import java.util.concurrent.ConcurrentHashMap

/**
 * In-process registry for object channels. Stores channels by ID in a [ConcurrentHashMap]
 * and maintains secondary indices for type-based and capability-based discovery.
 *
 * Thread-safe via [ConcurrentHashMap].
 */
object InProcessRegistry {

  private val channels = ConcurrentHashMap<String, ObjectChannel<*>>()

  /** Maps typeToken → set of channel IDs. */
  private val typeIndex = ConcurrentHashMap<String, MutableSet<String>>()

  /** Maps capability → set of channel IDs. */
  private val capabilityIndex = ConcurrentHashMap<String, MutableSet<String>>()

  /** Registers a channel in the registry and type index. */
  fun register(channel: ObjectChannel<*>, typeToken: String) {
    channels[channel.id] = channel
    // Type sets are concurrent key sets, so adds and removes on them need no lock.
    typeIndex.getOrPut(typeToken) { ConcurrentHashMap.newKeySet() }.add(channel.id)
  }

  /** Unregisters a channel by ID, removing it from all indices. */
  fun unregister(id: String) {
    channels.remove(id)
    // Every index set is scanned because no reverse map from id to type or capability is kept.
    // Emptied sets stay in the maps.
    typeIndex.values.forEach { it.remove(id) }
    capabilityIndex.values.forEach { it.remove(id) }
  }

  /** Looks up a registered channel by ID. Returns null if not found. */
  fun lookup(id: String): ObjectChannel<*>? = channels[id]

  /** Returns channel IDs for a given type token. */
  fun discoverByType(typeToken: String): List<String> =
      typeIndex[typeToken]?.toList() ?: emptyList()

  /** Advertises a capability for a registered channel. */
  fun advertise(id: String, capability: String) {
    // Capabilities are accepted only for registered ids. Others are ignored without error.
    if (channels.containsKey(id)) {
      capabilityIndex.getOrPut(capability) { ConcurrentHashMap.newKeySet() }.add(id)
    }
  }

  /** Removes a capability advertisement for a channel. */
  fun removeCapability(id: String, capability: String) {
    capabilityIndex[capability]?.remove(id)
  }

  /** Returns channel IDs that advertise a specific capability. */
  fun discoverByCapability(capability: String): List<String> =
      capabilityIndex[capability]?.toList() ?: emptyList()

  /** Removes all channels and indices. */
  internal fun clear() {
    // Drops references only. Registered channels are not closed.
    channels.clear()
    typeIndex.clear()
    capabilityIndex.clear()
  }
}
