package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.ObjectChannels
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Single-stage pipe: transforms each element and forwards to a new channel.
 * Returns the output channel. When the source channel closes, the output
 * channel is also closed.
 *
 * ```kotlin
 * val raw = ObjectChannels.channel<Int>()
 * val doubled = raw.pipe<Int, Int>(scope) { it * 2 }
 * val labeled = doubled.pipe<Int, String>(scope) { "Value: $it" }
 * ```
 */
inline fun <reified T, reified R : Any> ObjectChannel<T>.pipe(
    scope: CoroutineScope,
    noinline transform: suspend (T) -> R,
): ObjectChannel<R> {
  val outputChannel = ObjectChannels.channel<R>()
  // Returns at once, so the caller gets the output channel before any element is forwarded.
  scope.launch {
    asFlow().collect { value ->
      outputChannel.send(transform(value))
    }
    // Reached only after the collected flow completes; an exception thrown by transform skips the
    // close.
    outputChannel.close()
  }
  return outputChannel
}

/**
 * Pipe variant that filters out null results from the transform.
 * Only non-null results are forwarded to the output channel.
 *
 * ```kotlin
 * val parsed = raw.pipeNotNull<String, Int>(scope) { it.toIntOrNull() }
 * ```
 */
inline fun <reified T, reified R : Any> ObjectChannel<T>.pipeNotNull(
    scope: CoroutineScope,
    noinline transform: suspend (T) -> R?,
): ObjectChannel<R> {
  val outputChannel = ObjectChannels.channel<R>()
  scope.launch {
    asFlow().collect { value ->
      transform(value)?.let { outputChannel.send(it) }
    }
    outputChannel.close()
  }
  return outputChannel
}

/**
 * Fan-out pipe: a single input may produce zero or more output elements.
 * Useful for flat-map-like operations on channel streams.
 *
 * ```kotlin
 * val words = sentences.pipeMany<String, String>(scope) { it.split(" ") }
 * ```
 */
inline fun <reified T, reified R : Any> ObjectChannel<T>.pipeMany(
    scope: CoroutineScope,
    noinline transform: suspend (T) -> List<R>,
): ObjectChannel<R> {
  val outputChannel = ObjectChannels.channel<R>()
  scope.launch {
    asFlow().collect { value ->
      for (item in transform(value)) {
        // Items keep list order, and an empty list forwards nothing.
        outputChannel.send(item)
      }
    }
    outputChannel.close()
  }
  return outputChannel
}

/**
 * Tap operator: observes channel values without changing the type, forwarding
 * each value unchanged to a new output channel. Useful for logging, metrics,
 * or assertions.
 *
 * ```kotlin
 * rawEvents
 *     .pipeTap(scope) { println("Event: $it") }
 *     .pipe(...)
 * ```
 */
inline fun <reified T : Any> ObjectChannel<T>.pipeTap(
    scope: CoroutineScope,
    noinline action: suspend (T) -> Unit,
): ObjectChannel<T> {
  val outputChannel = ObjectChannels.channel<T>()
  scope.launch {
    asFlow().collect { value ->
      action(value)
      // The write waits for action, so a slow action delays the value downstream.
      outputChannel.send(value)
    }
    outputChannel.close()
  }
  return outputChannel
}

/**
 * Creates a chain of pipes from an input channel through multiple stages.
 * Each stage applies a transformation and forwards to the next.
 *
 * ```kotlin
 * val (input, output) = createPipeline<Int>(scope, stages = 3) { stage, value ->
 *     when (stage) {
 *         0 -> value * 2
 *         else -> value + 1
 *     }
 * }
 * ```
 *
 * @param scope Coroutine scope for the pipeline stages
 * @param stages Number of pipe stages in the chain
 * @param process Transformation applied at each stage (receives stage index and value)
 * @return Pair of (input channel, output channel)
 */
inline fun <reified T : Any> createPipeline(
    scope: CoroutineScope,
    stages: Int,
    noinline process: suspend (stage: Int, value: T) -> T,
): Pair<ObjectChannel<T>, ObjectChannel<T>> {
  val input = ObjectChannels.channel<T>()
  var current = input

  for (i in 0 until stages) {
    // Copied into a val so each launched stage keeps its own source; reading the reassigned
    // `current` inside the lambda would make every stage collect from the last channel.
    val stageInput = current
    val stageOutput = ObjectChannels.channel<T>()
    scope.launch {
      // The loop index is fixed per stage, so stage 0 always gets 0.
      stageInput.asFlow().collect { value -> stageOutput.send(process(i, value)) }
      stageOutput.close()
    }
    current = stageOutput
  }

  // With stages of zero or less, no stage runs and both ends of the pair are the same channel.
  return input to current
}
