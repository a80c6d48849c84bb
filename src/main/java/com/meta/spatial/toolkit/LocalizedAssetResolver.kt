package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.PakManager
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * LocalizedAssetResolver automatically resolves localized asset paths on Android.
 *
 * When enabled, this resolver intercepts asset URIs (apk:///... and pak://...) and
 * transparently redirects them to locale-specific versions if they exist.
 *
 * For example, if the app is initialized with the German (de) locale and a video file
 * `videos/demo_video_30fps.mp4` is requested, the resolver will first check for
 * `videos/de/demo_video_30fps.mp4` and use it if available. If not, it falls back
 * to the original path.
 *
 * The resolver caches both successful resolutions and file existence checks to minimize
 * overhead during playback and streaming operations.
 */
object LocalizedAssetResolver {
  /**
   * Set by initialize() or disable() and read by resolve() from other threads, so writes must be
   * visible without locking.
   */
  @Volatile private var enabled = false
  @Volatile private var context: Context? = null
  @Volatile private var localeOverride: Locale? = null

  private val resolutionCache = ConcurrentHashMap<String, String>()

  /**
   * Initialize the resolver with the application context.
   *
   * @param context The Android context; its application context is kept for asset lookups.
   * @param locale Optional locale override. If null, uses Locale.getDefault().
   */
  fun initialize(context: Context, locale: Locale? = null) {
    // Keeping the application context means a short-lived Activity passed in is not held alive by
    // this object.
    this.context = context.applicationContext
    this.localeOverride = locale
    this.enabled = true
    // Cached results belong to the previous locale and context, so they are dropped when
    // re-initializing.
    clearCache()
  }

  /** Disable the resolver. */
  fun disable() {
    this.enabled = false
    clearCache()
  }

  /** Returns true if the resolver is currently enabled. */
  fun isEnabled(): Boolean = enabled && context != null

  /** Override the locale used for resolution. */
  fun setLocale(locale: Locale) {
    this.localeOverride = locale
    clearCache()
  }

  /** Clear the resolution cache. Call this if assets have been added/removed at runtime. */
  fun clearCache() {
    resolutionCache.clear()
    existenceCache.clear()
  }

  /**
   * Resolve a URI, checking for localized versions if appropriate.
   *
   * For apk:/// URIs and URIs without a scheme: Checks if a locale directory placed next to the
   * file holds it, using that instead.
   * For pak:// URIs: Checks the same in the PAK named by the URI host.
   * For other schemes (http://, file://, etc.): Returns the URI unchanged.
   *
   * @param uri The input URI to resolve.
   * @return The resolved URI (possibly localized), or the original if no localized version exists.
   */
  fun resolve(uri: Uri): Uri {
    if (!isEnabled()) {
      return uri
    }

    val scheme = uri.scheme
    // A null scheme is handled like apk. Other schemes are never localized.
    if (scheme != null && scheme != "apk" && scheme != "pak") {
      return uri
    }

    val path = uri.path ?: return uri

    // Check for localized version
    val resolvedPath =
        if (scheme == "pak") {
          // The host is part of the cache key, so the same path in two PAKs gets separate cache
          // entries.
          resolveAssetPathForExistsCheck(path, "pak://${uri.host}/") { candidatePath ->
            val candidateUri = Uri.parse("pak://${uri.host}/$candidatePath")
            assetExistsAtUri(candidateUri)
          }
        } else {
          resolveAssetPath(path)
        }

    // The path was normalized, so "/videos/a.mp4" comes back as "videos/a.mp4". A stripped leading
    // slash alone is enough to rebuild the URI.
    if (resolvedPath != path) {
      // Reconstruct URI with localized path
      return if (scheme == "apk") {
        Uri.parse("apk:///$resolvedPath")
      } else if (scheme == "pak") {
        Uri.parse("pak://${uri.host}/$resolvedPath")
      } else {
        Uri.parse(resolvedPath)
      }
    }

    return uri
  }

  /** Resolve an asset path, checking for a localized version. */
  fun resolveAssetPath(assetPath: String): String {
    return resolveAssetPathForExistsCheck(assetPath, "apk:///") { candidatePath ->
      val candidateUri = Uri.parse("apk:///$candidatePath")
      assetExistsAtUri(candidateUri)
    }
  }

  /**
   * Resolve an asset path using a scheme-specific existence check.
   *
   * The final result is cached per cache key, on top of the per-candidate existence cache.
   *
   * @param assetPath Relative asset path (without scheme).
   * @param cacheKeyPrefix Scheme prefix used for the resolution cache (e.g. "apk:///" or "pak://hostname/").
   * @param existsAt Returns true if a fully-qualified candidate path exists.
   */
  private fun resolveAssetPathForExistsCheck(
      assetPath: String,
      cacheKeyPrefix: String,
      existsAt: (String) -> Boolean,
  ): String {
    if (!isEnabled()) {
      return assetPath
    }

    val normalizedPath = normalizeAssetPath(assetPath)
    val cacheKey = cacheKeyPrefix + normalizedPath

    // Each key is computed once until clearCache(). Changing Locale.getDefault() without
    // setLocale() keeps returning the earlier results.
    return resolutionCache.computeIfAbsent(cacheKey) {
      val currentLocale = localeOverride ?: Locale.getDefault()
      val language = currentLocale.language.lowercase()
      val country = currentLocale.country.uppercase()

      val candidates = mutableListOf<String>()

      // Try with country (e.g., videos/de_DE/...)
      if (language.isNotEmpty() && language != "en") {
        if (country.isNotEmpty()) {
          candidates.add(insertLocaleInPath(normalizedPath, "${language}_${country}"))
        }
        // Try with just language (e.g., videos/de/...)
        candidates.add(insertLocaleInPath(normalizedPath, language))
      }

      // Check if any candidate exists
      for (candidate in candidates) {
        if (existsAt(candidate)) {
          return@computeIfAbsent candidate
        }
      }

      // No localized version found, return original
      normalizedPath
    }
  }

  /** Insert a locale directory into an asset path. */
  internal fun insertLocaleInPath(path: String, locale: String): String {
    // "videos/a.mp4" with "de" gives "videos/de/a.mp4". A path with no slash, such as "a.mp4",
    // gives "de/a.mp4".
    val lastSlash = path.lastIndexOf('/')
    return if (lastSlash >= 0) {
      val directory = path.substring(0, lastSlash + 1)
      val filename = path.substring(lastSlash + 1)
      "$directory$locale/$filename"
    } else {
      "$locale/$path"
    }
  }

  /** Remove leading slash from asset path if present. */
  private fun normalizeAssetPath(path: String): String {
    return if (path.startsWith("/")) path.substring(1) else path
  }

  // Maps URI strings to existence results, avoiding redundant lookups.
  private val existenceCache = ConcurrentHashMap<String, Boolean>()

  /**
   * Check if an asset exists at the given URI, using a cache to minimize lookups.
   *
   * The existence cache is cleared whenever cache is cleared.
   */
  private fun assetExistsAtUri(uri: Uri): Boolean {
    // Without a context the check fails and nothing is cached.
    val ctx = context ?: return false
    val uriString = uri.toString()
    // A lookup that throws is cached as false, so it is not retried until clearCache().
    return existenceCache.computeIfAbsent(uriString) {
      try {
        PakManager.exists(ctx, uri)
      } catch (_: Exception) {
        false
      }
    }
  }
}
