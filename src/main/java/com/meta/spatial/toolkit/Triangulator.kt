package com.meta.spatial.toolkit

/**
 * Triangulates glyph outlines by ear clipping. Holes are first joined to the outer contour by a
 * bridge edge each, so that outer and holes form one loop.
 *
 * The result's vertices are the outer points followed by the points of each hole (holes with
 * fewer than 3 points are dropped); its triangles wind counter-clockwise (Y up).
 */
object Triangulator {

  /** Shoelace area of a closed loop: positive when counter-clockwise (Y up), negative when clockwise. */
  fun signedArea(points: List<Point2D>): Float {
    var sum = 0f
    for (i in points.indices) {
      val a = points[i]
      val b = points[(i + 1) % points.size]
      sum += a.x * b.y - b.x * a.y
    }
    return sum / 2f
  }

  /** Triangulates the polygon [outer] with the holes [holes]. */
  fun triangulate(outer: List<Point2D>, holes: List<List<Point2D>> = emptyList()): TriangulationResult {
    val vertices = ArrayList<Point2D>(outer)
    if (outer.size < 3) return TriangulationResult(vertices, emptyList())

    // The outer loop is walked counter-clockwise and every hole clockwise.
    var loop: MutableList<Int> = outer.indices.toMutableList()
    if (signedArea(outer) < 0f) loop.reverse()
    val holeLoops =
        holes
            .filter { it.size >= 3 }
            .map { hole ->
              val start = vertices.size
              vertices.addAll(hole)
              val indices = (start until start + hole.size).toMutableList()
              if (signedArea(hole) > 0f) indices.reverse()
              indices
            }

    // Holes are bridged from the rightmost one leftwards, so each bridge reaches the loop built so
    // far without crossing a hole not yet joined.
    for (hole in holeLoops.sortedByDescending { h -> h.maxOf { vertices[it].x } }) {
      loop = bridgeHole(vertices, loop, hole)
    }
    return TriangulationResult(vertices, clipEars(vertices, loop))
  }

  /** Joins [hole] into [loop] by two coincident edges between the hole's rightmost point and a loop point it sees. */
  private fun bridgeHole(v: List<Point2D>, loop: MutableList<Int>, hole: List<Int>): MutableList<Int> {
    val holeStart = hole.indices.maxBy { v[hole[it]].x }
    val bridge = findBridge(v, loop, v[hole[holeStart]]) ?: return loop
    val result = ArrayList<Int>(loop.size + hole.size + 2)
    for (i in 0..bridge) result.add(loop[i])
    // The hole is walked all the way round back to its start, then the bridge leads back out.
    for (k in 0..hole.size) result.add(hole[(holeStart + k) % hole.size])
    for (i in bridge until loop.size) result.add(loop[i])
    return result
  }

  /**
   * Finds the position in [loop] of a point visible from [m]: a ray from [m] towards +X hits the
   * nearest loop edge, and of that edge's right end and the loop points inside the triangle between
   * [m], the hit and that end, the one at the smallest angle to the ray is taken.
   */
  private fun findBridge(v: List<Point2D>, loop: List<Int>, m: Point2D): Int? {
    var hitX = Float.POSITIVE_INFINITY
    var candidate = -1
    for (i in loop.indices) {
      val a = v[loop[i]]
      val b = v[loop[(i + 1) % loop.size]]
      if (a.y == b.y || m.y < minOf(a.y, b.y) || m.y > maxOf(a.y, b.y)) continue
      val x = a.x + (m.y - a.y) * (b.x - a.x) / (b.y - a.y)
      if (x >= m.x && x < hitX) {
        hitX = x
        candidate = if (a.x >= b.x) i else (i + 1) % loop.size
        // The ray runs along the edge at m itself: that end is the bridge.
        if (x == m.x) return candidate
      }
    }
    if (candidate < 0) return null

    val hit = Point2D(hitX, m.y)
    val end = v[loop[candidate]]
    var best = -1
    var bestTan = Float.POSITIVE_INFINITY
    for (i in loop.indices) {
      val q = v[loop[i]]
      if (q.x <= m.x) continue
      if (i != candidate && (q.x > end.x || !pointInTriangle(m, hit, end, q))) continue
      if (!locallyInside(v, loop, i, m)) continue
      val tan = kotlin.math.abs(m.y - q.y) / (q.x - m.x)
      if (tan < bestTan || (tan == bestTan && q.x < v[loop[best]].x)) {
        best = i
        bestTan = tan
      }
    }
    return if (best >= 0) best else candidate
  }

  /** Whether [p] lies within the corner of the counter-clockwise [loop] at position [i]. */
  private fun locallyInside(v: List<Point2D>, loop: List<Int>, i: Int, p: Point2D): Boolean {
    val a = v[loop[(i - 1 + loop.size) % loop.size]]
    val b = v[loop[i]]
    val c = v[loop[(i + 1) % loop.size]]
    return if (cross(a, b, c) >= 0f) {
      cross(a, b, p) >= 0f && cross(b, c, p) >= 0f
    } else {
      cross(a, b, p) >= 0f || cross(b, c, p) >= 0f
    }
  }

  /** Clips ears off the counter-clockwise [loop] until one triangle is left. */
  private fun clipEars(v: List<Point2D>, loop: MutableList<Int>): List<Int> {
    val out = ArrayList<Int>()
    var i = 0
    var misses = 0
    while (loop.size > 3) {
      val n = loop.size
      val prev = (i - 1 + n) % n
      val next = (i + 1) % n
      val turn = cross(v[loop[prev]], v[loop[i]], v[loop[next]])
      if (turn == 0f || isEar(v, loop, prev, i, next) || misses >= n) {
        // A straight or spiked corner encloses no area and is dropped without a triangle. When a
        // whole round finds no ear (a loop touching itself), the corner is cut anyway so the loop
        // still shrinks.
        if (turn > 0f) {
          out.add(loop[prev])
          out.add(loop[i])
          out.add(loop[next])
        }
        loop.removeAt(i)
        if (i >= loop.size) i = 0
        misses = 0
      } else {
        i = next
        misses++
      }
    }
    if (loop.size == 3 && cross(v[loop[0]], v[loop[1]], v[loop[2]]) > 0f) out.addAll(loop)
    return out
  }

  /** A convex corner whose triangle holds no other loop point. */
  private fun isEar(v: List<Point2D>, loop: List<Int>, prev: Int, i: Int, next: Int): Boolean {
    val a = v[loop[prev]]
    val b = v[loop[i]]
    val c = v[loop[next]]
    if (cross(a, b, c) <= 0f) return false
    for (j in loop.indices) {
      val q = v[loop[j]]
      // Points shared with the corner (bridge ends appear twice in the loop) don't block it.
      if (q == a || q == b || q == c) continue
      if (pointInTriangle(a, b, c, q)) return false
    }
    return true
  }

  /** Whether [p] lies in the triangle [a], [b], [c] or on its edges, whatever its winding. */
  private fun pointInTriangle(a: Point2D, b: Point2D, c: Point2D, p: Point2D): Boolean {
    val d1 = cross(a, b, p)
    val d2 = cross(b, c, p)
    val d3 = cross(c, a, p)
    val hasNegative = d1 < 0f || d2 < 0f || d3 < 0f
    val hasPositive = d1 > 0f || d2 > 0f || d3 > 0f
    return !(hasNegative && hasPositive)
  }

  /** Z of (a - o) x (b - o): positive when o, a, b turn counter-clockwise. */
  private fun cross(o: Point2D, a: Point2D, b: Point2D): Float =
      (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
}
