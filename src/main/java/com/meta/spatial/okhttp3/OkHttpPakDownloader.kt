package com.meta.spatial.okhttp3

import android.net.Uri
import com.meta.spatial.runtime.HttpStatusException
import com.meta.spatial.runtime.PakDownloader
import com.meta.spatial.runtime.PakDownloader.ProgressSink
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp-backed [PakDownloader]. Streams the response body to [outFile] in
 * fixed-size chunks while supporting HTTP range resume when [resumeFromByte]
 * is positive. Honors mid-download cancellation through
 * [ProgressSink.isCancelled] and reports terminal status through
 * [ProgressSink.onError] / [ProgressSink.onComplete].
 */
class OkHttpPakDownloader(private val client: OkHttpClient = OkHttpClient()) : PakDownloader {
  companion object {
    private const val BUFFER_SIZE = 8 * 1024
  }

  private sealed class Outcome {
    object Success : Outcome()

    object Cancelled : Outcome()

    data class AuthFailure(val statusCode: Int) : Outcome()

    data class Error(val exception: Exception) : Outcome()
  }

  override fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
  ) {
    download(uri, outFile, resumeFromByte, sink, emptyMap())
  }

  override fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
      headers: Map<String, String>,
  ) {
    download(uri, outFile, resumeFromByte, sink, headers, null)
  }

  override fun download(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
      headers: Map<String, String>,
      refreshAuthHeaders: ((statusCode: Int) -> Map<String, String>?)?,
  ) {
    var currentHeaders = headers
    var refreshesRemaining = 1
    var outcome = doDownload(uri, outFile, resumeFromByte, sink, currentHeaders)
    // At most one header refresh and retry. A refresh callback that throws or returns null ends
    // the loop, and the 401/403 is reported as HttpStatusException.
    while (outcome is Outcome.AuthFailure && refreshAuthHeaders != null && refreshesRemaining > 0) {
      val refreshed =
          runCatching { refreshAuthHeaders(outcome.statusCode) }.getOrNull() ?: break
      refreshesRemaining -= 1
      currentHeaders = refreshed
      outcome = doDownload(uri, outFile, resumeFromByte, sink, currentHeaders)
    }
    when (outcome) {
      Outcome.Success -> sink.onComplete()
      // The sink was already notified from within doDownload().
      Outcome.Cancelled -> {}
      is Outcome.AuthFailure ->
          sink.onError(HttpStatusException(outcome.statusCode, uri.toString()))
      is Outcome.Error -> sink.onError(outcome.exception)
    }
  }

  private fun doDownload(
      uri: Uri,
      outFile: File,
      resumeFromByte: Long,
      sink: ProgressSink,
      headers: Map<String, String>,
  ): Outcome {
    val requestBuilder = Request.Builder().url(uri.toString())
    for ((name, value) in headers) {
      requestBuilder.addHeader(name, value)
    }
    // Zero or negative offsets send no Range header and start a full download.
    val requestedRange = resumeFromByte > 0L
    if (requestedRange) {
      requestBuilder.addHeader("Range", "bytes=$resumeFromByte-")
    }
    val request = requestBuilder.build()
    val response =
        try {
          client.newCall(request).execute()
        } catch (ioException: IOException) {
          return Outcome.Error(ioException)
        }
    // use closes the response on every return path, including the early ones.
    return response.use { resp ->
      try {
        // Auth statuses are checked before the generic failure so the caller gets a chance to
        // refresh headers.
        if (resp.code == 401 || resp.code == 403) {
          return Outcome.AuthFailure(resp.code)
        }
        if (!resp.isSuccessful && resp.code != 206) {
          return Outcome.Error(HttpStatusException(resp.code, uri.toString()))
        }
        val partial = resp.code == 206
        val body =
            resp.body
                ?: return Outcome.Error(IOException("Empty response body for $uri"))
        // Unknown (-1) or zero length leaves totalBytes null, which skips the truncation check
        // below.
        val contentLength = body.contentLength() // -1 if unknown
        val totalBytes: Long? =
            if (partial) {
              val contentRange = resp.header("Content-Range")
              // For "bytes 100-199/1000" the start parses to 100 and the total to 1000. A missing
              // or unparsable header skips the offset check.
              val rangeStart =
                  contentRange?.removePrefix("bytes ")?.substringBefore("-", "")?.toLongOrNull()
              if (rangeStart != null && rangeStart != resumeFromByte) {
                return Outcome.Error(
                    IOException(
                        "Server Content-Range start $rangeStart does not match " +
                            "requested resume offset $resumeFromByte"))
              }
              val totalFromHeader = contentRange?.substringAfter("/")?.toLongOrNull()
              totalFromHeader
                  ?: if (contentLength > 0) contentLength + resumeFromByte else null
            } else {
              if (contentLength > 0) contentLength else null
            }

        // Truncate fresh downloads; preserve existing content on resume.
        if (!partial && outFile.exists()) {
          outFile.delete()
        }
        // A 200 reply to a ranged request means the server sent the whole body, so writing
        // restarts at offset 0.
        var bytesRead = if (partial) resumeFromByte else 0L
        RandomAccessFile(outFile, "rw").use { raf ->
          raf.seek(bytesRead)
          val buffer = ByteArray(BUFFER_SIZE)
          val stream = body.byteStream()
          while (true) {
            // Cancellation is checked only between reads, so it can take up to one blocking read
            // to take effect.
            if (sink.isCancelled()) {
              sink.onError(InterruptedException("Download cancelled"))
              // The sink was already told through onError, so download() adds nothing for this
              // outcome.
              return Outcome.Cancelled
            }
            val n = stream.read(buffer)
            if (n == -1) break
            raf.write(buffer, 0, n)
            bytesRead += n
            sink.onProgress(bytesRead, totalBytes)
          }
          // Drop any tail leftover from an earlier larger download at the same path.
          // File.write only grows, so without this an overwrite-fetch leaves stale
          // bytes after the new EOF.
          raf.setLength(bytesRead)
          // Ensure bytes have reached the disk before we report success —
          // RandomAccessFile.close() via `use` does not guarantee that on its own.
          raf.fd.sync()
        }
        // A server-side close mid-body looks like a normal end-of-stream, so compare
        // against the expected total and report a partial file as an error.
        if (totalBytes != null && bytesRead < totalBytes) {
          return Outcome.Error(
              IOException(
                  "Truncated response: got $bytesRead of $totalBytes bytes " +
                      "(server closed early)"))
        }
        Outcome.Success
      } catch (ioException: IOException) {
        Outcome.Error(ioException)
      }
    }
  }
}
