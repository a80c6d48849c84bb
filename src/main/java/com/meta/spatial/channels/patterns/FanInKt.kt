package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannels
import kotlinx.coroutines.launch

/**
 * Merge multiple [ObjectChannel]s into one.
 *
 * Lifecycle: The returned channel is not started here; its sources are only forwarded
 * once it is started. An empty list yields an already closed channel.
 *
 * Zero-copy: This pattern forwards references without copying.
 *
 * ### Ordering Guarantees
 *
 * - Events from a single source maintain FIFO order
 * - Events from different sources are merged in the order they arrive
 * - There is no global ordering guarantee across sources
 */
inline fun <reified T : Any> List<ObjectChannel<T>>.fanIn(): ObjectChannel<T> {
    // An empty list returns an already closed channel, without building a FanInChannel.
    if (isEmpty()) {
        return ObjectChannels.make<T>().also { it.close() }
    }
    
    val output = ObjectChannels.make<T>()
    // Returned unstarted: nothing is forwarded until start is called on it.
    return FanInChannel(this, output)
}

/**
 * Overload: merge with explicit coroutine scope.
 * Starts collecting from sources immediately.
 */
inline fun <reified T : Any> List<ObjectChannel<T>>.fanIn(
    scope: kotlinx.coroutines.CoroutineScope
): ObjectChannel<T> {
    if (isEmpty()) {
        return ObjectChannels.make<T>().also { it.close() }
    }
    
    val output = ObjectChannels.make<T>()
    val fanInChannel = FanInChannel(this, output)
    // Collection is already running when the channel is returned.
    fanInChannel.start(scope)
    return fanInChannel
}

/**
 * Map events from each channel and forward to output.
 * Combines merge with per-channel transformation; the combiner receives the source index.
 */
inline fun <T, reified R : Any> List<ObjectChannel<T>>.fanInMap(
    scope: kotlinx.coroutines.CoroutineScope,
    noinline combiner: suspend (Int, T) -> R
): ObjectChannel<R> {
    // Unlike fanIn, an empty list returns an open channel with no collectors.
    val output = ObjectChannels.make<R>()
    
    // The index is the source's list position, e.g. items from the third channel reach combiner as
    // (2, item).
    forEachIndexed { index, source ->
        scope.launch {
            source.asFlow().collect { t ->
                val r = combiner(index, t)
                output.send(r)
            }
        }
    }
    
    return output
}
