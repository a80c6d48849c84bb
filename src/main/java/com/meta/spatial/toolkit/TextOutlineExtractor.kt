package com.meta.spatial.toolkit

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import kotlin.math.abs

/**
 * Extracts font outline contours using the Android native text pipeline.
 *
 * Text is produced glyph-by-glyph, each character placed at the running sum of the paint's
 * character widths. Letter-spacing is applied through the paint's letter spacing.
 *
 * Output is grouped into ContourGroups: each outer contour paired with the hole contours that
 * it encloses. A hole that no outer from the same glyph encloses is skipped.
 */
object TextOutlineExtractor {

  /**
   * Glyphs are laid out at this pixel size and then scaled to meters, so tolerance and advances
   * are in these pixel units.
   */
  private const val INTERNAL_FONT_SIZE_PX = 512f

  /**
   * Extracts grouped glyph contours from [text], one character at a time, scaled to meters.
   */
  fun extractContours(
      text: String,
      fontSizeMeters: Float,
      fontFamily: String,
      letterSpacingMeters: Float,
      curveSegments: Int,
  ): List<ContourGroup> {
    // Empty text yields no groups; getTextWidths never runs on an empty string.
    if (text.isEmpty()) return emptyList()

    val paint =
        Paint().apply {
          typeface = Typeface.create(fontFamily, Typeface.NORMAL)
          textSize = INTERNAL_FONT_SIZE_PX
          isAntiAlias = true
          // Paint letter spacing is in ems, so meters are divided by the font size in meters. The
          // size guard avoids division by zero.
          if (letterSpacingMeters != 0f && fontSizeMeters > 0f) {
            letterSpacing = letterSpacingMeters / fontSizeMeters
          }
        }
    // For example, 0.1 m text gives 0.1 / 512 ≈ 0.000195 m per pixel.
    val scaleFactor = fontSizeMeters / INTERNAL_FONT_SIZE_PX
    // Pixel error allowed when flattening curves, for example 4 segments gives 512 / 64 = 8 px.
    // Higher segment counts give finer outlines.
    val tolerance = INTERNAL_FONT_SIZE_PX / (curveSegments * 16f)
    val widths = FloatArray(text.length)
    paint.getTextWidths(text, widths)

    val groups = mutableListOf<ContourGroup>()
    var x = 0f

    // Process one code point at a time, advancing by each character's width.
    for (i in text.indices) {
      // The trailing half of a surrogate pair is drawn together with its leading half.
      if (i > 0 && Character.isSurrogatePair(text[i - 1], text[i])) {
        x += widths[i]
        continue
      }
      val end = i + Character.charCount(text.codePointAt(i))
      val charPath = Path()
      // Each character is drawn alone at the running pen position on the baseline, so contours
      // from different characters never merge.
      paint.getTextPath(text, i, end, x, 0f, charPath)
      if (!charPath.isEmpty) {
        val fs = charPath.approximate(tolerance)
        val contours = splitIntoContours(fs, scaleFactor)
        groups.addAll(groupContours(contours))
      }
      // The pen advances even for empty paths such as spaces, keeping later glyphs in place.
      x += widths[i]
    }

    return groups
  }

  /**
   * Emits a single character at x=0, splits its flat data array into separate [Contour]s,
   * and scales them to world-space meters.
   */
  fun extractSingleGlyphContours(
      paint: Paint,
      c: Char,
      tolerance: Float,
      scaleFactor: Float,
  ): List<ContourGroup> {
    val charPath = Path()
    paint.getTextPath(c.toString(), 0, 1, 0f, 0f, charPath)
    if (charPath.isEmpty) {
      return emptyList()
    }
    val fs = charPath.approximate(tolerance)
    return groupContours(splitIntoContours(fs, scaleFactor))
  }

  /**
   * Shifts every point in [groups] by [dx] metres along the X axis.
   * Returns the original list unchanged when [dx] is exactly zero.
   */
  fun offsetContourGroups(groups: List<ContourGroup>, dx: Float): List<ContourGroup> {
    // At zero offset the same list instance is returned, not a copy.
    if (dx == 0f) return groups
    return groups.map { group ->
      ContourGroup(
          outer = Contour(group.outer.points.map { Point2D(it.x + dx, it.y) }),
          holes = group.holes.map { hole -> Contour(hole.points.map { Point2D(it.x + dx, it.y) }) },
      )
    }
  }

  // Splits the flat array from Path.approximate (triples of path fraction, x, y) into individual
  // contour loops. Applies the scale factor to each point and flips Y. A new contour starts
  // whenever the fraction is 0 or repeats the previous fraction (a jump to a new sub-path).
  //
  // Note: consecutive repeated points are filtered out.
  fun splitIntoContours(data: FloatArray, scale: Float): List<Contour> {
    val contours = mutableListOf<Contour>()
    var pts = mutableListOf<Point2D>()
    var lastCmd = -1f
    // Process each point as a fraction,x,y triple.
    var i = 0
    // Only whole fraction, x, y triples are read; trailing values are ignored.
    while (i < data.size - 2) {
      val cmd = data[i]
      val px = data[i + 1] * scale
      // Y is negated because Android path Y grows downward.
      val py = -data[i + 2] * scale
      // If there are currently contour points and the fraction marks the start of a new
      // sub-path, close the current contour and start a new one.
      if (pts.isNotEmpty() && (cmd == 0f || (lastCmd >= 0f && cmd == lastCmd))) {
        // Loops with fewer than 3 points enclose no area and are dropped.
        if (pts.size >= 3) contours.add(Contour(trimClosingDuplicate(pts)))
        pts = mutableListOf()
      }
      val pt = Point2D(px, py)
      // Consecutive equal points are skipped to avoid zero-length edges.
      if (pts.isEmpty() || pts.last() != pt) pts.add(pt)
      lastCmd = cmd
      i += 3
    }
    if (pts.size >= 3) contours.add(Contour(trimClosingDuplicate(pts)))
    return resolveSelfIntersections(contours)
  }

  // Drops the last point when it repeats the first, since the loop is closed implicitly.
  private fun trimClosingDuplicate(points: List<Point2D>): List<Point2D> {
    return if (points.size > 1 && points.first() == points.last()) points.dropLast(1) else points.toList()
  }

  // Splits self-intersecting contours into simple loops for triangulation. Decomposes
  // them at the earliest pair of strictly
  // crossing segments.
  private fun resolveSelfIntersections(contours: List<Contour>): List<Contour> {
    val result = mutableListOf<Contour>()
    // Split halves go back on the queue, so each result is checked again until it has no
    // crossings. Halves under 3 points are dropped.
    val pending = ArrayDeque<Contour>(contours)
    while (pending.isNotEmpty()) {
      val contour = pending.removeFirst()
      val split = splitAtFirstIntersection(contour.points)
      if (split == null) {
        result.add(contour)
      } else {
        val (left, right) = split
        if (left.size >= 3) pending.addLast(Contour(left))
        if (right.size >= 3) pending.addLast(Contour(right))
      }
    }
    return result
  }

  // Returns the two sub-loops produced by splitting a self-intersecting contour at its earliest
  // intersection pair, or null when no such pair exists.
  private fun splitAtFirstIntersection(
      points: List<Point2D>,
  ): Pair<List<Point2D>, List<Point2D>>? {
    val n = points.size
    // A triangle cannot cross itself.
    if (n < 4) return null
    for (i in 0 until n) {
      val i1 = (i + 1) % n
      val p1 = points[i]
      val p2 = points[i1]
      // j starts at i + 2 because the edge at i + 1 shares points[i1] with edge i.
      for (j in i + 2 until n) {
        val j1 = (j + 1) % n
        // When i is 0, edge n - 1 ends at points[0] and is adjacent.
        if (j1 == i) continue // Adjacent edge (wraps around) — always shares points[i].
        val intersection = computeSegmentIntersection(p1, p2, points[j], points[j1])
        if (intersection != null) return buildSplitLoops(points, i, i1, j, j1, intersection)
      }
    }
    return null
  }

  // Computes the interior intersection of two segments, or null if they cross at their endpoints
  // or are collinear/parallel.
  private fun computeSegmentIntersection(
      a: Point2D,
      b: Point2D,
      c: Point2D,
      d: Point2D,
  ): Point2D? {
    val rx = b.x - a.x
    val ry = b.y - a.y
    val sx = d.x - c.x
    val sy = d.y - c.y
    val denom = rx * sy - ry * sx
    // Parallel or collinear segments have a near-zero cross product and are not split.
    if (abs(denom) < 1e-10f) return null
    val diffX = c.x - a.x
    val diffY = c.y - a.y
    val t = (diffX * sy - diffY * sx) / denom
    val u = (diffX * ry - diffY * rx) / denom
    // The 1e-6 margins accept only interior crossings, so meeting at a shared vertex is not split.
    if (t <= 1e-6f || t >= 1f - 1e-6f || u <= 1e-6f || u >= 1f - 1e-6f) return null
    return Point2D(a.x + t * rx, a.y + t * ry)
  }

  // Builds the two sub-loops produced by splitting [points] at a self-intersection at segment
  // [i].[i+1] crossing segment [j].[j+1] at [split].
  private fun buildSplitLoops(
      points: List<Point2D>,
      i: Int,
      i1: Int,
      j: Int,
      j1: Int,
      split: Point2D,
  ): Pair<List<Point2D>, List<Point2D>> {
    val n = points.size
    // For example, with n = 6, i = 0 and j = 3, loopA is split, p1, p2, p3 and loopB is split, p4,
    // p5, p0.
    val loopA = mutableListOf(split)
    var k = i1
    while (k != j1) {
      loopA.add(points[k])
      k = (k + 1) % n
    }
    val loopB = mutableListOf(split)
    k = j1
    while (k != i1) {
      loopB.add(points[k])
      k = (k + 1) % n
    }
    return Pair(loopA, loopB)
  }

  /**
   * Groups a flat list of contours into [ContourGroup]s for a single glyph.
   *
   * Contours with negative signed area become outers and all others become holes; both are
   * reversed. Each hole is pushed into the group of the smallest outer that contains its
   * centroid; holes with no enclosing outer are dropped.
   */
  fun groupContours(contours: List<Contour>): List<ContourGroup> {
    if (contours.isEmpty()) return emptyList()

    val areas = contours.map { Triangulator.signedArea(it.points) }

    // Collect all outers (negative area) and inners, each with reversed orientation.
    val outers = mutableListOf<Pair<Contour, Float>>() // (contour, |area|)
    val allInners = mutableListOf<Contour>()
    // A contour's sign decides its role before reversal, and reversal applies to both roles.
    for ((contour, area) in contours.zip(areas)) {
      if (area < 0f) {
        outers.add(Pair(Contour(contour.points.reversed()), abs(area)))
      } else {
        allInners.add(Contour(contour.points.reversed()))
      }
    }

    // Assign each inner to the smallest outer that contains it.
    val holesPerOuter = mutableMapOf<Int, MutableList<Contour>>()
    for (inner in allInners) {
      // This is the average of the vertices, not the area centroid.
      val centroid = centroid(inner.points)
      var bestIdx = -1
      var bestArea = Float.MAX_VALUE
      for ((idx, outerPair) in outers.withIndex()) {
        val (outer, area) = outerPair
        // Taking the smallest enclosing outer assigns a hole to the innermost outer around it when
        // outers nest.
        if (pointInPolygon(centroid, outer.points) && area < bestArea) {
          bestIdx = idx
          bestArea = area
        }
      }
      if (bestIdx >= 0) {
        holesPerOuter.getOrPut(bestIdx) { mutableListOf() }.add(inner)
      }
    }

    return outers.mapIndexed { idx, pair ->
      ContourGroup(outer = pair.first, holes = holesPerOuter[idx] ?: emptyList())
    }
  }

  private fun centroid(points: List<Point2D>): Point2D {
    var cx = 0f; var cy = 0f
    for (p in points) { cx += p.x; cy += p.y }
    // Callers pass contours of at least 3 points; an empty list would divide by zero.
    return Point2D(cx / points.size, cy / points.size)
  }

  /** Ray-casting point-in-polygon test. */
  private fun pointInPolygon(point: Point2D, polygon: List<Point2D>): Boolean {
    var inside = false
    var j = polygon.size - 1
    for (i in polygon.indices) {
      val pi = polygon[i]; val pj = polygon[j]
      // Only edges that straddle the point's Y are tested, so pj.y - pi.y is never zero below.
      if ((pi.y > point.y) != (pj.y > point.y)) {
        val tx = (pj.x - pi.x) * (point.y - pi.y) / (pj.y - pi.y) + pi.x
        // Counts crossings of a ray toward +X; an odd count means inside.
        if (point.x < tx) inside = !inside
      }
      j = i
    }
    return inside
  }
}
