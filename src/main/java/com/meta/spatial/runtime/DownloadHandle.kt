package com.meta.spatial.runtime

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handle for observing and controlling a single download.
 */
public class DownloadHandle internal constructor(
    /** The originating [DownloadRequest]. */
    public val request: DownloadRequest,
) {
  /**
   * Current observable state. Observe via [onStateChanged] for callback-based
   * notification or read this field directly for snapshot semantics.
   */
  @Volatile public var state: DownloadState = DownloadState.Idle
    /**
     * Writing directly here skips the terminated check, which can leave the state out of step with
     * the future.
     */
    internal set

  /**
   * Callback fired whenever [state] transitions. It is invoked on the thread
   * that performs the transition.
   *
   * The callback is replaced via a single volatile write.
   */
  @Volatile public var onStateChanged: ((DownloadState) -> Unit)? = null

  /**
   * Future that completes with the local [File] when the download reaches
   * [DownloadState.Ready], or completes exceptionally with a
   * [PakDownloadException] wrapping the [DownloadError] when it reaches
   * [DownloadState.Failed].
   */
  public val future: CompletableFuture<File> = CompletableFuture()

  private val cancelled = AtomicBoolean(false)

  /** Request cancellation. Idempotent; safe to call from any thread. */
  public fun cancel() {
    // This only sets the flag. It changes neither the state nor the future.
    cancelled.set(true)
  }

  /** True after [cancel] has been called. */
  public val isCancelled: Boolean
    get() = cancelled.get()

  /**
   * Sentinel set the first time a terminal state
   * ([DownloadState.Ready] / [DownloadState.Failed]) is committed. Used to
   * reject any subsequent transitions so that [state] stays consistent with
   * [future].
   *
   * Sticky: once true, every subsequent [transitionTo] call is rejected.
   */
  private val terminated = AtomicBoolean(false)

  /**
   * Lock guarding the [transitionTo] read/write sequence so the
   * compare-and-set on [terminated] and the field write on [state] are
   * atomic relative to each other. Listener invocation happens outside the
   * lock.
   */
  private val transitionLock = Any()

  /**
   * True once a terminal state has been committed and no further
   * transitions are accepted.
   */
  public val isTerminated: Boolean
    get() = terminated.get()

  /** Internal transition helper. Does NOT clear [cancelled]. */
  internal fun transitionTo(newState: DownloadState) {
    val isTerminal = newState is DownloadState.Ready || newState is DownloadState.Failed
    synchronized(transitionLock) {
      if (isTerminal) {
        // First terminal transition wins. Subsequent terminal transitions
        // (e.g. Failed after Ready, or two different Failed causes) are
        // silently rejected to keep `state` and `future` consistent.
        if (!terminated.compareAndSet(false, true)) return
      } else {
        // Non-terminal transitions are only allowed before any terminal
        // state has been committed.
        if (terminated.get()) return
      }
      // This is the only write path that checks the terminated flag. Rejected transitions return
      // inside the lock, so they never notify the listener or touch the future.
      state = newState
    }
    // Listener invocation outside the lock: a slow or re-entrant consumer
    // must not block other state transitions.
    // A throwing listener must not leave the future un-completed, so any
    // Throwable is caught and logged.
    try {
      // The listener is read once per call. Because notification happens outside the lock,
      // concurrent transitions may reach the listener in a different order than they were
      // committed.
      onStateChanged?.invoke(newState)
    } catch (t: Throwable) {
      @Suppress("PrintStackTrace")
      System.err.println("PakDownloadManager: onStateChanged listener threw for state=" + newState + ": " + t)
    }
    // Only the first terminal transition reaches this point, so the future is completed exactly
    // once. It completes after the listener has already seen the terminal state.
    when (newState) {
      is DownloadState.Ready -> future.complete(newState.file)
      is DownloadState.Failed -> future.completeExceptionally(PakDownloadException(newState.error))
      else -> Unit
    }
  }
}
