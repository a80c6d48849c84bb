package com.meta.spatial.channels.select

import com.meta.spatial.channels.Channel
import com.meta.spatial.channels.ChannelMessage
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * DSL scope for registering select cases.
 */
class ChannelSelector {
  val cases = mutableListOf<SelectCase<*>>()

  /**
   * Register a case to receive from a [Channel].
   *
   * @param channel The channel to receive from.
   * @param handler The suspending handler invoked when a message arrives.
   */
  fun <T : ChannelMessage> onReceive(channel: Channel<T>, handler: suspend (T) -> Unit) {
    cases.add(SelectCase.Receive(channel, handler))
  }

  /**
   * Execute one round of selection: listen to all channels and dispatch the first available message.
   * Executes [onReceive] callbacks as flows are collected.
   */
  @OptIn(ExperimentalCoroutinesApi::class)
  suspend fun selectOnce() {
    // With no cases, merging would give an empty flow and first() would throw, so return without
    // suspending.
    if (cases.isEmpty()) return

    /**
     * Tag flows with case index
     */
    data class TaggedMessage(val caseIndex: Int, val message: ChannelMessage)

    /**
     * Create tagged flows for each channel
     */
    val taggedFlows: List<Flow<ChannelMessage>> =
        cases.map {
          when (it) {
            is SelectCase.Receive -> it.channel.asFlow().onEach {}.onEach {}
          }
        }

    /**
     * Merge the channel flows, invoking the handler of a message's case as it arrives
     */
    val mergedFlows: List<Flow<ChannelMessage>> =
        cases.map { sc ->
          when (sc) {
            is SelectCase.Receive -> {
              // The cast erases T; each case pairs a channel with its own handler, so messages
              // reach a handler of matching type.
              val channel = sc.channel as Channel<ChannelMessage>
              channel.asFlow().onEach { message ->
                (sc as SelectCase.Receive<ChannelMessage>).handler(message)
              }
            }
          }
        }
    // first() returns after one message and cancels the rest; since merge collects all flows
    // concurrently, more than one handler can run in a round.
    mergedFlows.merge().first()
  }
}
