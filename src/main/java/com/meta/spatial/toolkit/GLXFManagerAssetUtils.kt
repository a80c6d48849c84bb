package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.PakManager
import java.nio.file.Paths
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses and validates the "assets" array of a glXF and resolves each asset URI against the file's
 * own URI.
 */
internal object GLXFManagerAssetUtils {

  /** Parses glXF assets from a JSON array and returns a list of GLXFAsset objects. */
  fun parseAssets(jsonAssets: JSONArray, currentUri: Uri): List<GLXFAsset> {
    val length = jsonAssets.length()
    val list = ArrayList<GLXFAsset>(length)
    for (i in 0 until length) {
      // Passing i keeps each asset's index equal to its position in the array.
      list.add(createGLXFAssetFromJSONObject(jsonAssets.getJSONObject(i), i, currentUri))
    }
    return list
  }

  /**
   * Gets a [ComponentBase] of a [Mesh] or [GLXF] component depending on the URI extension, used for
   * the glXF manager to load meshes or glXF nested assets.
   */
  fun getComponentFromGLXFAsset(asset: GLXFAsset): ComponentBase {
    // Only the URI extension decides between a nested GLXF and a plain Mesh.
    return if (GLXFManager.isSupportedGLXFExtension(asset.uri.toString())) GLXF(asset.uri)
    else Mesh(asset.uri)
  }

  /**
   * Compares the old GLXF asset list and new GLXF asset list to find which indices have changed,
   * including new assets.
   *
   * @param oldAssets old GLXF asset list
   * @param newAssets new GLXF asset list
   * @return the indices of the changed assets
   */
  fun getChangedAssetsSet(
      oldAssets: List<GLXFAsset>,
      newAssets: List<GLXFAsset>,
  ): Set<Int> {
    val changedAssetIndices = mutableSetOf<Int>()
    newAssets.forEachIndexed { index, newAsset ->
      if (index !in oldAssets.indices || oldAssets[index] != newAsset) {
        changedAssetIndices.add(index)
      }
    }
    return changedAssetIndices
  }

  /**
   * Ensures that the asset index reference for a GLXF entity property is valid: Should be null or
   * an index that is between 0 and the asset list size.
   *
   * @param assetIndex the index of the asset in the property
   * @param assetListSize the size of the node's assets list
   */
  fun verifyAssetProperty(assetIndex: Int?, assetListSize: Int) {
    // Null means no asset. With size 3, only 0..2 pass, and with size 0 every non-null index
    // throws.
    if (assetIndex != null && (assetIndex !in 0 until assetListSize)) {
      throw IllegalArgumentException(
          "Asset index $assetIndex is out of bounds for asset list size: $assetListSize"
      )
    }
  }

  /**
   * Creates a GLXFAsset from a JSON object representing a glXF asset within the assets[] array.
   *
   * @param jsonObj the JSON object to parse GLXF asset from.
   * @param index the index of the GLXF asset.
   * @param currentUri the current URI to determine the absolute asset file path.
   * @return the created GLXFAsset object.
   * @throws IllegalArgumentException if the GLXF asset dictionary is invalid.
   */
  private fun createGLXFAssetFromJSONObject(
      jsonObj: JSONObject,
      index: Int,
      currentUri: Uri,
  ): GLXFAsset {
    val assetName = jsonObj.optString("name", null)
    // "uri" is required, and getString throws JSONException when it is absent.
    val assetUri = getAbsPathFromRelPath(currentUri, jsonObj.getString("uri"))
    val assetScene = jsonObj.optString("scene", null)
    val assetNodesIndices = getAssetNodesAsStringList(jsonObj)
    val assetTransform = getGLXFTransformType(jsonObj)
    val asset = GLXFAsset(assetUri, index, assetName, assetScene, assetNodesIndices, assetTransform)
    // Validation runs on the built asset, so a bad combination of properties throws before the
    // asset reaches the list.
    checkGLXFAssetIsValid(asset)
    return asset
  }

  /**
   * Returns the optional "nodes" property of the glXF asset within the assets array as a list of
   * global names of nodes.
   *
   * @param jsonObj the JSON object to parse "nodes" from.
   * @return The list of asset nodes (or null if not provided).
   */
  private fun getAssetNodesAsStringList(jsonObj: JSONObject): List<String>? {
    val assetNodesJsonArray = jsonObj.optJSONArray("nodes")
    val assetNodesList =
        assetNodesJsonArray?.let {
          val len = it.length()
          val dest = ArrayList<String>(len)
          for (i in 0 until len) {
            dest.add(it.getString(i))
          }
          dest
        }
    return assetNodesList
  }

  /**
   * Returns the "transform" property of a glXF asset, defaulting to GLOBAL when a "nodes"
   * property is present and to UNDEFINED otherwise.
   *
   * @param jsonObj the JSON object to parse "transform" from.
   * @return The glXF asset transform type.
   * @throws IllegalArgumentException if the value is not a known transform type.
   */
  private fun getGLXFTransformType(jsonObj: JSONObject): GLTFTransformType {
    // GLOBAL is the default only when a "nodes" key exists. The value is uppercased, so
    // "global" works, and unknown names throw from valueOf.
    val defaultTransform = if (jsonObj.has("nodes")) "GLOBAL" else "UNDEFINED"
    val transform = jsonObj.optString("transform", defaultTransform).uppercase()
    return GLTFTransformType.valueOf(transform)
  }

  private fun checkGLXFAssetIsValid(asset: GLXFAsset) {
    // "scene" and "nodes" are mutually exclusive.
    require(asset.scene == null || asset.assetNodes == null) {
      "An asset in the \"assets\" list of a glXF cannot have both \"scene\" and \"nodes\" properties defined"
    }
    // Any transform other than UNDEFINED requires "nodes".
    require(asset.transform == GLTFTransformType.UNDEFINED || asset.assetNodes != null) {
      "A \"transform\" property value can only be defined in an asset that has a \"nodes\" property defined"
    }
  }

  /** Resolves [relPath] against [baseUri] into an absolute URI. */
  private fun getAbsPathFromRelPath(baseUri: Uri, relPath: String): Uri {
    if (relPath.startsWith("mesh://")) {
      return Uri.parse(relPath)
    }
    if (relPath.startsWith("pak://./") && baseUri.scheme == "pak") {
      baseUri.host
          ?.takeIf { it.isNotEmpty() }
          ?.let { pakUri -> return Uri.parse(PakManager.qualify(pakUri, relPath)) }
    }
    val baseUriSlash =
        "${baseUri.scheme?.plus("://") ?: ""}${baseUri.authority ?: ""}"
            .run { "$this/" } // e.g. pak://unknown/
    if (relPath.startsWith("/")) {
      return Uri.parse("$baseUriSlash${relPath.removePrefix("/")}")
    }
    // Gives the base directory, so /a/b.glxf becomes /a. A path with no slash gives an empty
    // string.
    val baseUriPath = baseUri.path?.substringBeforeLast("/", "") ?: ""
    val absUri =
        if (baseUriPath.isEmpty()) {
          "$baseUriSlash$relPath"
        } else {
          val baseUriPathObj = Paths.get(baseUriPath)
          val relPathObj = Paths.get(relPath)
          val res = baseUriPathObj.resolve(relPathObj).normalize().toString().removePrefix("/")
          "$baseUriSlash$res"
        }
    return Uri.parse(absUri)
  }
}
