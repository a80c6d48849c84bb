package com.meta.spatial.toolkit

import android.net.Uri

/**
 * Utility object for creating 3D text mesh URIs.
 *
 * 3D text is rendered as an extruded mesh. Use this to set [Mesh] components with URIs that
 * indicate text rendering instead of loading from files.
 *
 * The generated URI embeds all parameters as query parameters:
 *
 * ```
 * mesh://text3d?text=Hello&fontSize=0.1&depth=0.02&fontFamily=sans-serif
 * ```
 */
object Text3D {
  const val DEFAULT_FONT_SIZE = 0.1f
  const val DEFAULT_DEPTH = 0.02f
  const val DEFAULT_FONT_FAMILY = "sans-serif"
  const val DEFAULT_LETTER_SPACING = 0.0f
  const val DEFAULT_CURVE_SEGMENTS = 4
  /**
   * The mesh loader recognises text meshes by this scheme and host, so changing it breaks the link
   * between this object and the creator.
   */
  const val BASE_URI = "mesh://text3d"

  /**
   * Creates a 3D text mesh URI.
   *
   * @param text The text to render as 3D mesh.
   * @param fontSize Font size in meters (default 0.1m).
   * @param depth Extrusion depth in meters (default 0.02m).
   * @param fontFamily Font family name, e.g. "sans-serif", "serif", "monospace" (default
   *   "sans-serif").
   * @param letterSpacing Additional spacing between letters in meters. 0.0 uses the font's default
   *   spacing (default 0.0).
   * @param curveSegments Number of segments used to approximate curves; values below 1 are treated
   *   as 1 (default 4).
   * @return A URI pointing to a generated 3D text mesh.
   */
  fun create(
      text: String,
      fontSize: Float = DEFAULT_FONT_SIZE,
      depth: Float = DEFAULT_DEPTH,
      fontFamily: String = DEFAULT_FONT_FAMILY,
      letterSpacing: Float = DEFAULT_LETTER_SPACING,
      curveSegments: Int = DEFAULT_CURVE_SEGMENTS,
  ): Uri {
    // Values are percent-encoded, so text containing "&", "=" or spaces round-trips intact. Floats
    // use toString (0.1f gives "0.1"), which toFloatOrNull reads back; unparseable values fall
    // back to the defaults.
    return Uri.parse(BASE_URI)
        .buildUpon()
        .appendQueryParameter("text", text)
        .appendQueryParameter("fontSize", fontSize.toString())
        .appendQueryParameter("depth", depth.toString())
        .appendQueryParameter("fontFamily", fontFamily)
        .appendQueryParameter("letterSpacing", letterSpacing.toString())
        .appendQueryParameter("curveSegments", curveSegments.toString())
        .build()
  }
}
