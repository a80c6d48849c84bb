package com.meta.spatial.core

import dalvik.annotation.optimization.CriticalNative
import dalvik.annotation.optimization.FastNative
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A thin Kotlin wrapper around the JNI-backed GlobalLastUpdate buffer.
 *
 * The native counter is mapped directly into a ByteBuffer in Java.
 */
@DoNotStripNative
internal object GlobalLastUpdate {

  // Backing ByteBuffer, lazily fetched from native code and interpreted in native byte order.
  private val buffer: ByteBuffer by lazy {
    // Byte order must match native memory, or getLong would return the counter with its bytes
    // swapped.
    val nativeBuffer = nativeGetBuffer()
    nativeBuffer.order(ByteOrder.nativeOrder())
  }

  /** Returns the current global `s_lastUpdate` counter value. */
  fun get(): ULong {
    // Reads the shared memory directly with no JNI call; the signed bits are reinterpreted, never
    // range-checked.
    return buffer.getLong(0).toULong()
  }

  /** Increments the global counter and returns the new value. */
  fun incAndGet(): ULong {
    // Goes through native code so the increment happens on the native side.
    return nativeIncAndGet().toULong()
  }

  // Native counter increment and the [ByteBuffer] that maps to the native GlobalLastUpdate data.
  @CriticalNative @JvmStatic private external fun nativeIncAndGet(): Long

  @FastNative @JvmStatic private external fun nativeGetBuffer(): ByteBuffer
}
