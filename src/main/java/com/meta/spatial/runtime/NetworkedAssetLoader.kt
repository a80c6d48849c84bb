/*
 * Downloads remote assets into a local directory and returns a future of each local file path,
 * with one future per URL so repeated requests share a single download. init must run before
 * requestAsset, which otherwise throws. destroy deletes the files of finished downloads and
 * forgets every future, and after it init is needed again. The directory and fetcher are plain
 * fields, while the future map is concurrent.
 */
package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.core.SpatialLogger
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

internal object NetworkedAssetLoader {
  const val TAG = "NetworkedAssetLoader"
  /**
   * Keyed by source URL; entries stay after a failure, so a failed URL keeps returning the same
   * failed future until destroy clears the map.
   */
  private val files: ConcurrentMap<Uri, CompletableFuture<String>> = ConcurrentHashMap()
  private var downloadDirectory: File? = null
  private var assetFetcher: AssetFetcher? = null
  private val logger: SpatialLogger.ScopedLogger =
      SpatialLogger.scoped(SpatialLogger.Category.NETWORK, TAG)

  fun init(downloadDirectory: File, assetFetcher: AssetFetcher) {
    this.downloadDirectory = downloadDirectory
    this.assetFetcher = assetFetcher
  }

  fun requestAsset(url: Uri, extension: String): CompletableFuture<String> {
    val assetFetcher =
        assetFetcher
            ?: throw RuntimeException("NetworkedAssetLoader not initialized, please call init()")
    if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.INFO,
          logger.category,
          logger.scopeName,
          "Loading networked asset",
          mapOf("url" to url.toString()))
    }
    // computeIfAbsent runs the lambda only when the URL has no entry, so each fetch starts at most
    // once per URL.
    return files.computeIfAbsent(url) { _ ->
      val deferred = CompletableFuture<String>()
      // A random name per download keeps two URLs with the same extension from writing to the same
      // file.
      val assetFile = File(downloadDirectory, "aether_download_${UUID.randomUUID()}.$extension")

      val path = Uri.fromFile(assetFile).path
      if (path == null) {
        deferred.completeExceptionally(RuntimeException("Unable to get path for downloaded file"))
        return@computeIfAbsent deferred
      }

      assetFetcher.fetchAsset(
          url,
          assetFile,
          {
            if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, logger.category)) {
              SpatialLogger.log(
                  SpatialLogger.Level.INFO,
                  logger.category,
                  logger.scopeName,
                  "Loaded networked asset",
                  mapOf("url" to url.toString(), "path" to path))
            }
            deferred.complete(path)
          },
          { e: Exception? ->
            if (SpatialLogger.isLoggable(SpatialLogger.Level.ERROR, logger.category)) {
              SpatialLogger.log(
                  SpatialLogger.Level.ERROR,
                  logger.category,
                  logger.scopeName,
                  "Failed to download asset",
                  mapOf("url" to url.toString()))
            }
            deferred.completeExceptionally(e ?: RuntimeException("Failed to download asset"))
          })
      deferred
    }
  }

  fun destroy() {
    this.downloadDirectory = null
    this.assetFetcher = null
    for (entry in files.values) {
      // Failed futures are skipped because getNow would throw for them, and getNow(null) yields
      // null for downloads still running, so only completed files are deleted.
      val now = if (entry.isCompletedExceptionally) null else entry.getNow(null)
      if (now != null) {
        val file = File(now)
        if (file.exists()) {
          file.delete()
        }
      }
    }
    files.clear()
  }
}
