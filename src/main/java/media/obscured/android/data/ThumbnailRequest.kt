/*
 * Downloads a media item's thumbnail or one of its preview frames as raw bytes through the
 * authenticated client. The frame index is clamped, which picks between the thumbnail and the
 * numbered frame path. The bytes are returned only on a 2xx response; otherwise an ApiException is
 * thrown, or an AuthenticationExpiredException after clearing the session on a 401. Start and
 * completion are logged to diagnostics.
 */
package media.obscured.android.data

import android.os.SystemClock
import java.net.HttpURLConnection
import kotlin.io.use
import kotlinx.serialization.decodeFromString

/** Fetches the thumbnail (frame 0) or preview frame 1-4 of a media item. */
internal suspend fun AuthenticatedServerApi.proxyPreviewFrame(frameIndex: Int, mediaId: String): ByteArray =
  ThumbnailRequest(frameIndex, this, mediaId)()

private class ThumbnailRequest(
  private val frameIndex: Int,
  private val api: AuthenticatedServerApi,
  private val mediaId: String,
) {
  suspend operator fun invoke(): ByteArray {
    // Out-of-range indexes are clamped rather than rejected: 7 requests frame 4, and -2 requests
    // the plain thumbnail.
    val clampedFrameIndex = frameIndex.coerceIn(0, 4)
    api.diagnostics.record(
      category = "Thumbnail",
      name = "RequestStarted",
      details = mapOf("mediaId" to mediaId, "frameIndex" to clampedFrameIndex),
    )
    val path = if (clampedFrameIndex == 0) {
      "/api/v1/media/$mediaId/thumbnail"
    } else {
      "/api/v1/media/$mediaId/thumbnails/$clampedFrameIndex"
    }
    return api.client.newCall(api.authorizedRequest(path)).execute().use { response ->
      if (!response.isSuccessful) {
        val body = response.body?.byteStream().readBounded(256 * 1024)
        // An unreadable error body becomes "not_found" with a fixed message, whatever the real
        // status code.
        val error = runCatching { responseJson.decodeFromString<ErrorResponse>(body.decodeToString()) }
          .getOrDefault(ErrorResponse("not_found", "Thumbnail unavailable"))
        // This check runs after the body is read, so a 401 discards the decoded error and ends the
        // session instead.
        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
          api.clearSession()
          throw AuthenticationExpiredException()
        }
        throw ApiException(response.code, error.code, error.error)
      }
      // Image payloads are capped at 8 MiB, and only a successful read renews the session activity
      // lease.
      response.body?.byteStream().readBounded(8 * 1024 * 1024)
        .also { bytes ->
          api.sessionActivityLease.recordAuthenticatedActivity(SystemClock.elapsedRealtime())
          api.diagnostics.record(
            category = "Thumbnail",
            name = "RequestCompleted",
            details = mapOf(
              "mediaId" to mediaId,
              "frameIndex" to clampedFrameIndex,
              "byteCount" to bytes.size,
            ),
          )
        }
    }
  }
}
