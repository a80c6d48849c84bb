package com.meta.spatial.toolkit

import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.MicrogestureBits
import java.util.concurrent.atomic.AtomicLong

/**
 * A system that subscribes to microgesture state changes and forwards them to listeners. Listeners
 * can be added via [addListener] to subscribe to microgesture events.
 */
class MicrogesturesSystem : SystemBase() {
  /**
   * This field is overwritten for every local entity, so with several such entities it ends up
   * holding the last one evaluated.
   */
  private var currentMicrogestureState = 0
  private val listenerIdCounter = AtomicLong(0)
  private val listeners = mutableMapOf<Long, (Int, Boolean) -> Unit>()

  /**
   * Adds a listener to receive microgesture events.
   *
   * @param listener A function that takes the microgesture bit (int) and a boolean value which
   * specifies if the microgesture is pressed (true) or released (false).
   * @return A [MicrogestureListenerHandle] that can be used to remove the listener.
   */
  fun addListener(listener: (Int, Boolean) -> Unit): MicrogestureListenerHandle {
    // incrementAndGet starts ids at 1 and never reuses one, so a stale handle cannot remove a
    // listener added later.
    val id = listenerIdCounter.incrementAndGet()
    listeners[id] = listener
    return MicrogestureListenerHandle(id)
  }

  /**
   * Removes a previously registered microgesture listener.
   *
   * @param handle The handle returned by [addListener].
   * @return True if the listener was found and removed, false otherwise.
   */
  fun removeListener(handle: MicrogestureListenerHandle): Boolean = listeners.remove(handle.id) != null

  override fun execute() {
    // Only local entities are read, so remote copies of the component trigger no callbacks.
    Query.where { has(Microgestures.id) }
        .filter { isLocal() }
        .eval()
        .forEach { entity ->
          val microgestures = entity.getComponent<Microgestures>()
          // changedMicrogestures marks which bits changed; microgestureState gives each bit's
          // current value.
          val microgestureState = microgestures.changedMicrogestures
          currentMicrogestureState = microgestures.microgestureState

          val leftMicrogestures =
              listOf(
                  MicrogestureBits.LeftMicrogestureSwipeLeft,
                  MicrogestureBits.LeftMicrogestureSwipeRight,
                  MicrogestureBits.LeftMicrogestureSwipeForward,
                  MicrogestureBits.LeftMicrogestureSwipeBack,
                  MicrogestureBits.LeftMicrogestureTapThumb,
                  MicrogestureBits.RightMicrogestureSwipeLeft,
                  MicrogestureBits.RightMicrogestureSwipeRight,
                  MicrogestureBits.RightMicrogestureSwipeForward,
                  MicrogestureBits.RightMicrogestureSwipeBack,
                  MicrogestureBits.RightMicrogestureTapThumb,
              )

          for (microgesture in leftMicrogestures) {
            // A bit fires only if it changed. pressed is true when the bit is now set and false
            // when it was cleared. For example, changed=0b1 and state=0 reports that bit as
            // released. Each changed bit calls every listener once, and a zero mask calls none.
            if ((microgestureState and microgesture) != 0) {
              val pressed = (currentMicrogestureState and microgesture) != 0
              listeners.forEach { (_, listener) -> listener(microgesture, pressed) }
            }
          }
        }
  }
}
