package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStrip
import kotlin.jvm.JvmStatic

/**
 * Enum that defines the states of a session. These states are used to track the various stages of a
 * session lifecycle, such as initialization, visibility, and destruction.
 */
@DoNotStrip
enum class SessionState(val value: Int) {
  /** The state is unknown. */
  UNKNOWN(0),

  /** The session is idle and not yet active. */
  IDLE(1),

  /** The session is ready for operations. */
  READY(2),

  /** The session is synchronized with input sources. */
  SYNCHRONIZED(3),

  /** The session is visible and being rendered. */
  VISIBLE(4),

  /** The session is focused and receiving input. */
  FOCUSED(5),

  /** The session is in the process of stopping. */
  STOPPING(6),

  /** The session is exiting. */
  EXITING(7),

  /** The device is being taken away from the session. */
  LOSS_PENDING(8);

  /**
   * The numeric values are the integers received from native code, so their order and numbers must
   * stay fixed.
   */
  companion object {
    /**
     * Converts an integer value to its corresponding `SessionState`.
     *
     * @param value The integer value representing a session state.
     * @return The corresponding `SessionState`, or `UNKNOWN` if no match is found.
     */
    @JvmStatic
    fun fromValue(value: Int): SessionState {
      // Any value without a match, including a negative one, maps to UNKNOWN rather than throwing.
      // A linear scan is enough for nine entries.
      val result = entries.find { it.value == value }
      return result ?: UNKNOWN
    }
  }
}
