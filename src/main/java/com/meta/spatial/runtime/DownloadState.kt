package com.meta.spatial.runtime

import java.io.File

/**
 * Lifecycle states of an asynchronous PAK download.
 *
 * The state machine is driven by a [DownloadHandle] and observable via its
 * `onStateChanged` listener. Terminal states are [Ready] and [Failed].
 */
public sealed class DownloadState {
  /** Initial state of a new handle. */
  public object Idle : DownloadState()

  /** Network I/O in progress. [progress] is published as bytes accumulate. */
  public data class Downloading(public val progress: DownloadProgress) : DownloadState()

  /** Bytes are on disk and are being validated. */
  public object Validating : DownloadState()

  /** Terminal success state. [file] references the downloaded local PAK file. */
  public data class Ready(public val file: File) : DownloadState()

  /** Terminal failure state. [error] describes the failure per [DownloadError]. */
  public data class Failed(public val error: DownloadError) : DownloadState()
}
