/*
 * Merges several source channels into one output channel by launching one coroutine per source
 * that sends each collected item to the output. All other channel calls go straight to the output.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.launch

/**
 * Multiplexer that merges multiple [ObjectChannel] sources into one output.
 */
class FanInChannel<T : Any>(
    private val sources: List<ObjectChannel<T>>,
    private val output: ObjectChannel<T>
) : ObjectChannel<T> by output {
    private var started = false
    
    fun start(scope: kotlinx.coroutines.CoroutineScope) {
        // Any later call returns here, so each source is collected at most once.
        if (started) return
        started = true
        sources.forEach { source ->
            scope.launch {
                source.asFlow().collect { item ->
                    output.send(item)
                }
            }
        }
    }
    
    override fun close() {
        // Closes every source as well as the output.
        sources.forEach { it.close() }
        output.close()
    }
}
