package com.meta.spatial.core

import android.content.Context
import android.util.Log
import java.io.FileNotFoundException
import org.json.JSONObject

/**
 * Installer of [SpatialIdRegistry] from the build-time ID asset.
 *
 * Missing vs malformed asset:
 * - Missing asset (`FileNotFoundException`): return false so callers can decide how to proceed.
 * - Malformed asset: the contents don't match the expected layout. Throw from [parse].
 */
object SpatialIdsBootstrap {
  internal const val ASSET_PATH = "spatial_ids.json"

  /**
   * Load the build-time-assigned ID maps from `spatial_ids.json` and install them into the registry.
   *
   * @param context any Context with an `assets` binding (Application or Activity are both fine).
   * @return true when the install completes, false when the asset could not be loaded and no
   *   install happened.
   * @throws org.json.JSONException when the asset is present but malformed.
   */
  fun installIfPresent(context: Context): Boolean {
    val text =
        try {
          // use closes the reader even when readText throws.
          context.assets.open(ASSET_PATH).bufferedReader().use { it.readText() }
        } catch (e: FileNotFoundException) {
          // Asset not present in this APK.
          return false
        } catch (e: Exception) {
          // Other failures opening or reading the asset are logged and skipped.
          Log.w(TAG, "installIfPresent skipped (${e.javaClass.simpleName}); asset not loaded")
          // Any other failure is logged by exception type only and returns false, as if the asset
          // were missing.
          return false
        }

    // Parse errors propagate from here. Because install runs only after parse succeeds, a
    // malformed asset leaves the registry unchanged.
    val (components, attributes) = parse(text)
    SpatialIdRegistry.install(components, attributes)
    return true
  }

  /**
   * Parse the JSON layout holding the "components" and "attributes" maps.
   *
   * @throws org.json.JSONException when the layout is wrong.
   */
  @SpatialSDKInternalTestingAPI
  fun parse(json: String): Pair<Map<String, Int>, Map<String, Int>> {
    val root = JSONObject(json)
    // A missing "components" or "attributes" key makes getJSONObject throw JSONException.
    val components = toIntMap(root.getJSONObject("components"))
    val attributes = toIntMap(root.getJSONObject("attributes"))
    return components to attributes
  }

  private fun toIntMap(obj: JSONObject): Map<String, Int> {
    val out = HashMap<String, Int>(obj.length())
    val keys = obj.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      // A value that can't be read as a number makes getInt throw, which fails the whole parse.
      out[key] = obj.getInt(key)
    }
    return out
  }

  private const val TAG = "SpatialIdsBootstrap"
}
