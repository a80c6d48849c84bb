/*
 * Registers object-channel receive cases, then selectOnce merges their flows so that incoming
 * values run their case's handler, returning after the first value arrives.
 */
package com.meta.spatial.channels.select

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/** DSL scope for object channels. */
class ObjectChannelSelector {
  val cases = mutableListOf<ObjectSelectCase<*>>()

  fun <T> onReceive(channel: ObjectChannel<T>, handler: suspend (T) -> Unit) {
    cases.add(ObjectSelectCase.Receive(channel, handler))
  }

  @kotlinx.coroutines.ExperimentalCoroutinesApi
  suspend fun selectOnce() {
    // Without cases the merged flow would be empty and first() would throw NoSuchElementException.
    if (cases.isEmpty()) return

    val mergedFlows =
        cases.map { osc ->
          when (osc) {
            is ObjectSelectCase.Receive -> {
              val channel = osc.channel as ObjectChannel<Any>
              channel.asFlow().onEach { value ->
                (osc as ObjectSelectCase.Receive<Any>).handler(value)
              }
            }
          }
        }
    // first() cancels every merged flow once one value passes its handler.
    mergedFlows.merge().first()
  }
}
