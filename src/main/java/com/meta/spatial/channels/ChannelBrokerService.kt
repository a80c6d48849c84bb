package com.meta.spatial.channels

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.Messenger
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * An [Android Service][Service] that acts as a central broker for inter-process channel
 * communication. It stores channel bindings in a [ConcurrentHashMap] keyed by channel
 * UUID and exposes the [IChannelBroker] binder interface for registration and discovery.
 *
 * When a registered messenger's binder dies, the linked [IBinder.DeathRecipient] removes
 * the corresponding channel.
 */
class ChannelBrokerService : Service() {

  private data class ChannelBinding(
      val channelId: ChannelId,
      val messenger: Messenger,
      val typeToken: String,
      val capabilities: MutableSet<String> = ConcurrentHashMap.newKeySet(),
  )

  private val channels = ConcurrentHashMap<String, ChannelBinding>()

  // Track binder death recipients so we can unlink them
  private val deathRecipients = ConcurrentHashMap<IBinder, IBinder.DeathRecipient>()

  private val binder =
      object : IChannelBroker.Stub() {

        override fun registerChannel(
            channelId: ChannelId,
            messenger: Messenger,
            typeToken: String,
        ) {
          Log.d(TAG, "Registering channel: ${channelId.uuid} (type: $typeToken)")
          val binding = ChannelBinding(channelId, messenger, typeToken)
          // Registering an existing uuid replaces its binding, so capabilities advertised on the
          // old binding are dropped.
          channels[channelId.uuid] = binding

          // Link to death of the remote process so we can clean up
          messenger.binder?.let { remoteBinder ->
            val recipient =
                IBinder.DeathRecipient { handleBinderDeath(remoteBinder, channelId) }
            try {
              // linkToDeath throws if the remote process is already dead; the warning is logged,
              // the binding stays in channels, and no recipient is tracked for it.
              remoteBinder.linkToDeath(recipient, 0)
              deathRecipients[remoteBinder] = recipient
            } catch (e: Exception) {
              Log.w(TAG, "Failed to link death recipient for channel: ${channelId.uuid}", e)
            }
          }
        }

        override fun unregisterChannel(channelId: ChannelId) {
          Log.d(TAG, "Unregistering channel: ${channelId.uuid}")
          // remove hands back the binding so its binder's recipient can be found; an unknown id
          // yields null and nothing else changes.
          val binding = channels.remove(channelId.uuid)

          // Unlink death recipient
          binding?.messenger?.binder?.let { remoteBinder ->
            deathRecipients.remove(remoteBinder)?.let { recipient ->
              try {
                remoteBinder.unlinkToDeath(recipient, 0)
              } catch (_: Exception) {
                // Binder may already be dead
              }
            }
          }
        }

        /**
         * Null when the uuid was never registered or was removed by unregisterChannel or binder
         * death.
         */
        override fun lookupChannel(channelId: ChannelId): Messenger? =
            channels[channelId.uuid]?.messenger

        override fun discoverByType(typeToken: String): List<ChannelId> =
            channels.values.filter { it.typeToken == typeToken }.map { it.channelId }

        /**
         * Scans every registered binding; no capability index is kept here.
         */
        override fun discoverByCapability(capability: String): List<ChannelId> =
            channels.values
                .filter { capability in it.capabilities }
                .map { it.channelId }

        override fun advertiseCapability(channelId: ChannelId, capability: String) {
          // No-op for an unregistered channel. Capabilities live on the binding and disappear when
          // it is removed or replaced.
          channels[channelId.uuid]?.capabilities?.add(capability)
        }

        override fun removeCapability(channelId: ChannelId, capability: String) {
          channels[channelId.uuid]?.capabilities?.remove(capability)
        }
      }

  override fun onBind(intent: Intent): IBinder {
    Log.d(TAG, "Client binding to ChannelBrokerService")
    return binder
  }

  override fun onUnbind(intent: Intent?): Boolean {
    Log.d(TAG, "Client unbinding from ChannelBrokerService")
    return super.onUnbind(intent)
  }

  override fun onDestroy() {
    Log.d(TAG, "ChannelBrokerService destroyed, cleaning up ${channels.size} channels")
    // Unlink all death recipients
    for ((remoteBinder, recipient) in deathRecipients) {
      try {
        remoteBinder.unlinkToDeath(recipient, 0)
      } catch (_: Exception) {
        // Binder may already be dead
      }
    }
    deathRecipients.clear()
    channels.clear()
    super.onDestroy()
  }

  /**
   * Called when the binder of a registered channel's messenger dies. Removes the
   * corresponding channel from the broker's registry.
   */
  private fun handleBinderDeath(remoteBinder: IBinder, channelId: ChannelId) {
    Log.d(TAG, "Binder died for channel: ${channelId.uuid}")
    // Death recipients run on a binder thread, so both maps are concurrent.
    channels.remove(channelId.uuid)
    deathRecipients.remove(remoteBinder)
  }

  companion object {
    private const val TAG = "ChannelBrokerService"
  }
}
