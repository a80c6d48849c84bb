/*
 * Builds a new ObjectChannelSelector from the caller's builder block and runs selectOnce, either a
 * single time or endlessly.
 */
package com.meta.spatial.channels.select

public suspend inline fun selectObjectChannel(builder: ObjectChannelSelector.() -> Unit) {
  val selector = ObjectChannelSelector()
  selector.builder()
  selector.selectOnce()
}

public suspend inline fun selectObjectChannelLoop(builder: ObjectChannelSelector.() -> Unit) {
  while (true) {
    // A new selector each pass, so the builder registers its cases again.
    val selector = ObjectChannelSelector()
    selector.builder()
    selector.selectOnce()
  }
}
