/*
 * Defines a pluggable downloader that writes a URI to a file, optionally resuming from a byte
 * offset, and reports through a ProgressSink. The default overloads chain downward: the
 * refresh-callback form drops the callback and the headers form drops the headers, so an
 * implementation need only provide the four-argument download.
 */
package com.meta.spatial.runtime

import android.net.Uri
import java.io.File

public interface PakDownloader {
  public interface ProgressSink {
    public fun onProgress(bytesDownloaded: Long, totalBytes: Long?)

    public fun onComplete()

    public fun onError(exception: Exception)

    public fun isCancelled(): Boolean
  }

  public fun download(uri: Uri, outFile: File, resumeFromByte: Long, sink: ProgressSink)

  public fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
      headers: Map<String, String>,
  ): Unit = download(uri, outFile, resumeFromByte, sink)

  /**
   * Downloads with an additional callback for refreshing auth headers. The default implementation
   * ignores the callback.
   */
  public fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
      headers: Map<String, String>,
      refreshAuthHeaders: ((Int) -> Map<String, String>?)?,
  ): Unit = download(uri, outFile, resumeFromByte, sink, headers)
}
