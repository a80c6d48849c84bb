/*
 * Wraps a coroutine context as a scope whose close() cancels the context's Job, so a use block
 * ends its coroutines.
 */
package com.meta.spatial.toolkit

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class CloseableScope(override val coroutineContext: CoroutineContext) : CoroutineScope, Closeable {
  override fun close() {
    coroutineContext.cancel()
  }
}
