@file:JvmName("ChannelSelectorKt")

package com.meta.spatial.channels.select

/**
 * Suspends until one of the registered channels yields a message, then executes its handler.
 *
 * @param block Lambda to configure select cases.
 */
suspend inline fun selectChannel(block: ChannelSelector.() -> Unit) {
  ChannelSelector().apply {
    block()
    selectOnce()
  }
}

/* Loop for selecting cases forever */
suspend inline fun selectChannelLoop(block: ChannelSelector.() -> Unit) {
  while (true) {
    // A fresh selector per round stops cases from accumulating; only cancellation or an exception
    // ends the loop.
    ChannelSelector().apply {
      block()
      selectOnce()
    }
  }
}
