package com.meta.spatial.runtime

/**
 * Progress snapshot delivered while a [DownloadHandle] is in
 * [DownloadState.Downloading].
 */
public data class DownloadProgress(
    /** Bytes received so far. */
    public val bytesDownloaded: Long,
    /** Total expected size in bytes, when known. */
    public val totalBytes: Long?,
    /** Approximate transfer rate in bytes per second. */
    public val bytesPerSecond: Long,
    /** Byte offset the download was resumed from. */
    public val resumedFromByte: Long,
) {
  /** Convenience accessor; null when [totalBytes] is null or not positive. */
  public val fraction: Float?
    get() = totalBytes?.takeIf { it > 0 }?.let { bytesDownloaded.toFloat() / it.toFloat() }
}
