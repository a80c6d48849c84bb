package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fan-out patterns for object channels.
 */

/**
 * Starts multiple coroutines processing the same channel (fan-out).
 *
 * ## Example
 * ```kotlin
 * // 4 workers processing from the same queue
 * val jobs = jobQueue.fanOut(4, scope) { job ->
 *     processJob(job)
 * }
 * // All workers compete for jobs - each job processed once
 * ```
 *
 * @param workers Number of worker coroutines
 * @param scope CoroutineScope for the workers
 * @param handler Suspending function to process each item
 * @return List of Jobs for the worker coroutines
 */
fun <T : Any> ObjectChannel<T>.fanOut(
    workers: Int,
    scope: CoroutineScope,
    handler: suspend (T) -> Unit,
): List<Job> {
  // Zero or negative counts are rejected here rather than returning an empty list of workers.
  require(workers > 0) { "workers must be positive" }
  return List(workers) {
    // Each worker collects its own asFlow() of this channel. A job ends when that flow completes
    // or the scope is cancelled.
    scope.launch { asFlow().collect { handler(it) } }
  }
}

/**
 * Fan-out that passes each worker's index (0 until workers) to the handler.
 */
fun <T : Any> ObjectChannel<T>.fanOutIndexed(
    workers: Int,
    scope: CoroutineScope,
    handler: suspend (workerId: Int, item: T) -> Unit,
): List<Job> {
  require(workers > 0) { "workers must be positive" }
  // workerId is the list index, so ids run from 0 until workers.
  return List(workers) { workerId ->
    scope.launch { asFlow().collect { item -> handler(workerId, item) } }
  }
}
