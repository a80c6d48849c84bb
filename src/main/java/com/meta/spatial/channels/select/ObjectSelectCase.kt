/*
 * Pairs an ObjectChannel with a suspending handler for a value received from it.
 */
package com.meta.spatial.channels.select

import com.meta.spatial.channels.ObjectChannel

public sealed class ObjectSelectCase<T> {
  public data class Receive<T>(
      val channel: ObjectChannel<T>,
      val handler: suspend (T) -> Unit,
  ) : ObjectSelectCase<T>()
}
