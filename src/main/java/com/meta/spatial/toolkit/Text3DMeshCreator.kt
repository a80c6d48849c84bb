package com.meta.spatial.toolkit

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.runtime.SceneMesh
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a 3D extruded text mesh by extracting per-character glyph contours from a [Paint],
 * offsetting them by the character advances and extruding them to the requested depth.
 *
 * Glyph contours are cached in a [ConcurrentHashMap] keyed by character, font family, font size,
 * and curve segments. Color is applied on the main thread via the [Material] component and
 * character advances are always derived from the paint.
 */
internal object Text3DMeshCreator {
  /** Internal rendering font size in pixels, converted to meters later. */
  private const val INTERNAL_FONT_SIZE_PX = 512f

  /** Maximum number of glyph entries in the cache. Cleared on overflow to bound memory. */
  private const val MAX_CACHE_SIZE = 512

  /**
   * Cache key encoding all parameters that affect glyph rendering. Fields: (char, fontFamily,
   * fontSizeMeters, curveSegments)
   */
  private data class GlyphCacheKey(
      val char: Char,
      val fontFamily: String,
      val fontSizeMeters: Float,
      val curveSegments: Int,
  )

  private val glyphCache = ConcurrentHashMap<GlyphCacheKey, List<ContourGroup>>()

  /**
   * Missing or unparseable query parameters fall back to the Text3D defaults, never an error.
   */
  suspend fun createText3DMesh(entity: Entity, uri: Uri, ctx: Context): SceneMesh {
    val text = uri.getQueryParameter("text") ?: ""
    val fontSize = uri.getQueryParameter("fontSize")?.toFloatOrNull() ?: Text3D.DEFAULT_FONT_SIZE
    val depth = uri.getQueryParameter("depth")?.toFloatOrNull() ?: Text3D.DEFAULT_DEPTH
    val fontFamily = uri.getQueryParameter("fontFamily") ?: Text3D.DEFAULT_FONT_FAMILY
    val letterSpacing =
        uri.getQueryParameter("letterSpacing")?.toFloatOrNull() ?: Text3D.DEFAULT_LETTER_SPACING
    /**
     * At least 1, so the resolution division below can never be by zero.
     */
    val curveSegments =
        (uri.getQueryParameter("curveSegments")?.toIntOrNull() ?: Text3D.DEFAULT_CURVE_SEGMENTS)
            .coerceAtLeast(1)

    if (text.isEmpty()) {
      return createEmptyMesh(entity, ctx)
    }

    // Paint used for glyph outline extraction and per-character advance measurement
    val advancePaint =
        Paint().apply {
          typeface = Typeface.create(fontFamily, Typeface.NORMAL)
          textSize = INTERNAL_FONT_SIZE_PX
          isAntiAlias = true
          if (letterSpacing != 0f && fontSize > 0f) {
            // Paint.letterSpacing is in ems, so meters divided by the font size in meters gives
            // ems: 0.01m at 0.1m is 0.1em. It is skipped at zero font size to avoid dividing by
            // zero.
            this.letterSpacing = letterSpacing / fontSize
          }
        }

    // Convert from internal pixel-size coordinates to meters
    val metersPerUnit = fontSize / INTERNAL_FONT_SIZE_PX
    /**
     * Defaults give 512 / (4 * 16) = 8 px; more segments give a finer step.
     */
    val resolution = INTERNAL_FONT_SIZE_PX / (curveSegments * 16f)

    // Per-character advances (paint-width accurate)
    val charWidths = FloatArray(text.length)
    advancePaint.getTextWidths(text, charWidths)

    // Gather contours per character, using cache when possible
    val allContours = ArrayList<ContourGroup>()
    var xOffset = 0f

    for (i in text.indices) {
      val char = text[i]
      // Contours are cached already scaled to meters, so font size must be part of the key.
      val key = GlyphCacheKey(char, fontFamily, fontSize, curveSegments)
      val charContours =
          glyphCache.computeIfAbsent(key) {
            TextOutlineExtractor.extractSingleGlyphContours(
                advancePaint,
                char,
                resolution,
                metersPerUnit,
            )
          }
      if (charContours.isNotEmpty()) {
        // The offset is kept in paint pixels and converted to meters only here.
        allContours.addAll(TextOutlineExtractor.offsetContourGroups(charContours, xOffset * metersPerUnit))
      }
      // Glyphs without contours, such as spaces, still advance the pen so later characters stay in
      // place.
      xOffset += charWidths[i]
    }

    // Bound memory by clearing the cache once it grows too large.
    if (glyphCache.size > MAX_CACHE_SIZE) {
      // Cleared after use. allContours keeps its own references, so this mesh is unaffected.
      glyphCache.clear()
    }

    // Extrude contours into mesh geometry
    val result = TextExtruder.extrude(allContours, depth)

    // Build the mesh on the main thread with the entity's material
    return withContext(Dispatchers.Main) {
      // Runs on the main thread. Falls back to a default Material when the entity has none.
      val manager = requireNotNull(EntityContext.getComponentManager())
      val material =
          entity.tryReadIntoComponent(
              entity.dataModel.getOrCreatePool(Material::class).borrow(entity.id),
              manager.typeID(Material::class),
          ) as? Material ?: Material()

      val sceneMaterial = material.generateSceneMaterial(entity, ctx)
      // Recycled only after the scene material is built, because the pooled object may be handed
      // out again.
      material.recycle() // return pooled object back to pool

      // A single submesh range covers every index and uses the one material.
      SceneMesh.meshWithMaterials(
          result.positions,
          result.normals,
          result.uvs,
          result.colors,
          result.indices,
          intArrayOf(0, result.indices.size),
          arrayOf(sceneMaterial),
          createBVH = true,
      )
    }
  }

  /** Creates a minimal empty mesh (single degenerate triangle) for empty text input. */
  private suspend fun createEmptyMesh(entity: Entity, ctx: Context): SceneMesh {
    return withContext(Dispatchers.Main) {
      val manager = requireNotNull(EntityContext.getComponentManager())
      val material =
          entity.tryReadIntoComponent(
              entity.dataModel.getOrCreatePool(Material::class).borrow(entity.id),
              manager.typeID(Material::class),
          ) as? Material ?: Material()

      val sceneMaterial = material.generateSceneMaterial(entity, ctx)
      material.recycle() // return pooled object back to pool

      // All three vertices sit at the origin, so the triangle has zero area. Raycasting is off so
      // it is never hit.
      SceneMesh.meshWithMaterials(
          floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
          floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f),
          floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f),
          intArrayOf(-1, -1, -1),
          intArrayOf(0, 1, 2),
          intArrayOf(0, 3),
          arrayOf(sceneMaterial),
          createBVH = false,
      )
    }
  }
}
