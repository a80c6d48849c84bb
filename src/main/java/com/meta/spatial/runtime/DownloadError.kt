package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.core.PakManager
import java.io.File

/**
 * Sealed hierarchy for PAK download failures.
 */
sealed class DownloadError {
  /** Network or HTTP failure. Retryable? YES */
  data class NetworkFailure(val cause: Exception, val httpStatus: Int?) : DownloadError()

  /** Local filesystem error writing to [path]. Retryable? YES */
  data class IoError(val cause: Exception, val path: File) : DownloadError()

  /** No storage available. Retryable? NO */
  data class DiskFull(val bytesWritten: Long, val requiredBytes: Long?) : DownloadError()

  /** Downloaded content failed validation; [reason] describes why. Retryable? YES */
  data class ValidationFailed(val reason: String) : DownloadError()

  /** Downloaded size doesn't match the expected size. Retryable? NO */
  data class SizeMismatch(val expectedSize: Long, val actualSize: Long) : DownloadError()

  /** The PAK couldn't be mounted. Retryable? NO */
  data class MountValidationFailed(val mountStatus: PakManager.MountStatus) : DownloadError()

  /** The download was cancelled. Retryable? NO */
  object Cancelled : DownloadError()

  /** Invalid URI or unsupported protocol. Retryable? NO */
  data class InvalidUri(val uri: Uri, val reason: String) : DownloadError()

  /** Any other failure. Retryable? YES */
  data class Unknown(val cause: Exception) : DownloadError()

  /**
   * Returns true if this error is potentially retryable, false if it indicates a permanent
   * failure.
   */
  fun isRetryable(): Boolean {
    /**
     * `return when` over a sealed class must be exhaustive, so adding a subtype fails to compile
     * until its retry policy is chosen here. Network, I/O, validation and unknown failures are
     * retryable; cancellation, full disk, a bad URI, a size mismatch and a mount failure are
     * treated as permanent.
     */
    return when (this) {
      is Cancelled -> false
      is DiskFull -> false
      is InvalidUri -> false
      is IoError -> true
      is MountValidationFailed -> false
      is NetworkFailure -> true
      is SizeMismatch -> false
      is ValidationFailed -> true
      is Unknown -> true
    }
  }
}
