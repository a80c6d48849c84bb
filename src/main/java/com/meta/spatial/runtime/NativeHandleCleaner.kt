package com.meta.spatial.runtime

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Cleaner for native handles built on top of [java.lang.ref.PhantomReference] and a
 * [java.lang.ref.ReferenceQueue]. Each Kotlin-side wrapper registers a [NativeState] holder that
 * owns the native handle. When the wrapper is collected or [Token.cleanNow] is invoked we free the
 * handle exactly once.
 *
 * Deferred cleans are dispatched through a main-thread [Handler]; applications can hint Android
 * about the need to reclaim memory by calling `Runtime.getRuntime().gc()` via
 * NativeHandleCleaner.nudgeGc(), and manually clean the handles.
 */
object NativeHandleCleaner {
  private val queue = ReferenceQueue<Any>()
  /**
   * Holds a strong reference to every live token; a PhantomReference that becomes unreachable
   * itself is never enqueued, so its cleanup would not run. markDone removes it.
   */
  private val pending = HashSet<Token>()
  private val pendingLock = Any()
  private val mainHandler = Handler(Looper.getMainLooper())
  private val lastGcHint = AtomicLong(0L)

  private const val MIN_GC_HINT_INTERVAL_MS = 500L
  private const val TAG = "NativeHandleCleaner"

  private val cleanerThread =
      Thread(
              {
                while (true) {
                  try {
                    // Only Tokens are created against this queue, so the cast succeeds for every
                    // entry.
                    val ref = queue.remove() // blocks
                    (ref as? Token)?.scheduleCleanupOnMain()
                  } catch (e: InterruptedException) {
                    // An interrupt ends the loop. Any other throwable is logged and the loop
                    // continues, so one bad token cannot stop later cleanups.
                    break
                  } catch (t: Throwable) {
                    Log.e(TAG, "Cleaner thread loop error", t)
                  }
                }
              },
              TAG)
          .apply {
            // A daemon thread, so it does not keep the process alive.
            isDaemon = true
            start()
          }

  class NativeState(handle: Long) {
    @Volatile var handle: Long = handle
  }

  class Token(
      referent: Any,
      private val state: NativeState,
      private val label: String,
      private val cleanup: (Long) -> Unit,
  ) : PhantomReference<Any>(referent, queue) {
    private val cleaned = AtomicBoolean(false)

    fun cleanNow() {
      // The compare-and-set lets cleanup run at most once, whether cleanNow or the queue path gets
      // there first.
      if (cleaned.compareAndSet(false, true)) {
        runCleanup()
      }
    }

    internal fun scheduleCleanupOnMain() {
      // cleanNow already ran, so only the pending entry is left to drop.
      if (cleaned.get()) {
        markDone()
        return
      }
      // Cleanups for collected referents run on the main thread, not on the cleaner thread.
      mainHandler.post {
        if (cleaned.compareAndSet(false, true)) {
          runCleanup()
        }
      }
    }

    private fun runCleanup() {
      val handle = state.handle
      if (handle != 0L) {
        // The handle is zeroed before the callback, so a second run, or another token sharing this
        // NativeState, sees 0 and skips the free.
        state.handle = 0L
        try {
          cleanup(handle)
        } catch (t: Throwable) {
          Log.e(TAG, "Cleanup failed for $label@$handle: ${t.message}", t)
        }
      }
      markDone()
    }

    private fun markDone() {
      synchronized(pendingLock) { pending.remove(this) }
      clear()
    }
  }

  fun register(
      referent: Any,
      state: NativeState,
      label: String,
      cleanup: (Long) -> Unit,
  ): Token {
    val token = Token(referent, state, label, cleanup)
    // The token stays reachable through pending until it is cleaned.
    synchronized(pendingLock) { pending.add(token) }
    return token
  }

  /**
   * Provides Android a hint that garbage-collection would not be bad at the current moment. This is
   * a best-effort hint and is subject to debounce so don't call every frame.
   */
  fun nudgeGc() {
    val now = SystemClock.uptimeMillis()
    val last = lastGcHint.get()
    if (now - last < MIN_GC_HINT_INTERVAL_MS) return
    // If another thread updated the timestamp first, this call skips. For example, with last=1000
    // and now=1400, no hint is sent.
    if (!lastGcHint.compareAndSet(last, now)) return
    try {
      Runtime.getRuntime().gc()
    } catch (t: Throwable) {
      Log.w(TAG, "nudgeGc threw: ${t.message}", t)
    }
  }
}
