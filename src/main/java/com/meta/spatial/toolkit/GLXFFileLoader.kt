package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.PakManager
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GLXFFileLoader handles the loading and parsing of GLXF files from various sources. It provides a
 * centralized way to load GLXF content.
 */
internal class GLXFFileLoader(private val context: Context) {

  /**
   * Loads GLXF content from a URI and parses it as JSON.
   *
   * @param uri The URI of the GLXF file to load
   * @return JSONObject containing the parsed GLXF content
   * @throws RuntimeException if the file cannot be loaded
   */
  suspend fun loadGLXFContent(uri: Uri): JSONObject {
    // A malformed file throws JSONException from this constructor, not the RuntimeException from
    // loadFile.
    val fileData = loadFile(uri)
    return JSONObject(fileData)
  }

  /**
   * Loads a file from the given URI and returns its contents as a string. This method handles the
   * actual file I/O operations in a coroutine context.
   *
   * @param uri The URI of the file to load
   * @return String containing the file contents
   * @throws RuntimeException if the file cannot be loaded
   */
  private suspend fun loadFile(uri: Uri): String {
    return withContext(Dispatchers.IO) {
      try {
        // use closes the stream on success or failure. The whole file is read into memory at once.
        PakManager.openInputStream(context, uri).use { inputStream ->
          String(inputStream.readBytes(), Charset.forName("UTF-8"))
        }
      } catch (e: Exception) {
        e.printStackTrace()
        // Any load failure surfaces as a RuntimeException carrying the URI and the original cause.
        throw RuntimeException("Failed to load glXF file: $uri", e)
      }
    }
  }
}
