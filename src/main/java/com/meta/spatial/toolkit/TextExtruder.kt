package com.meta.spatial.toolkit

/** Extrudes glyph contours into 3D MeshGeometryData with front face, back face, and side walls. */
object TextExtruder {

  /**
   * Extrude a list of contour groups (one per glyph) into a single MeshGeometryData.
   *
   * @param glyphContours One ContourGroup per visible glyph
   * @param depth Extrusion depth (full thickness, centered at z=0)
   * @return MeshGeometryData ready for Mesh creation
   */
  fun extrude(glyphContours: List<ContourGroup>, depth: Float): MeshGeometryData {
    val positions = mutableListOf<Float>()
    val normals = mutableListOf<Float>()
    val uvs = mutableListOf<Float>()
    val colors = mutableListOf<Int>()
    val indices = mutableListOf<Int>()

    // For example, a depth of 0.1 puts the front face at z = 0.05 and the back face at z = -0.05.
    val halfDepth = depth / 2f

    // Find global bounding box for UV mapping
    val bounds = computeBounds(glyphContours)

    for (group in glyphContours) {
      // --- Front face ---
      val frontTriResult = Triangulator.triangulate(group.outer.points, group.holes.map { it.points })

      // positions holds 3 floats per vertex. This offset turns the triangulator's per-glyph
      // indices into indices of the combined mesh.
      val frontBase = positions.size / 3
      for (v in frontTriResult.vertices) {
        positions.add(v.x); positions.add(v.y); positions.add(halfDepth)
        normals.add(0f); normals.add(0f); normals.add(1f)
        // Bounds come from outer contour points of all glyphs together, so one texture spans the
        // whole text rather than each glyph.
        val u = (v.x - bounds.minX) / bounds.width
        val vCoord = (v.y - bounds.minY) / bounds.height
        uvs.add(u); uvs.add(vCoord)
        colors.add(0xFFFFFFFF.toInt())
      }
      for (i in 0 until frontTriResult.indices.size step 3) {
        indices.add(frontBase + frontTriResult.indices[i])
        indices.add(frontBase + frontTriResult.indices[i + 1])
        indices.add(frontBase + frontTriResult.indices[i + 2])
      }

      // --- Back face (same triangles, reversed winding) ---
      val backBase = positions.size / 3
      // The back face gets its own vertices instead of reusing the front ones, because its normal
      // and z differ.
      for (v in frontTriResult.vertices) {
        positions.add(v.x); positions.add(v.y); positions.add(-halfDepth)
        normals.add(0f); normals.add(0f); normals.add(-1f)
        val u = (v.x - bounds.minX) / bounds.width
        val vCoord = (v.y - bounds.minY) / bounds.height
        uvs.add(u); uvs.add(vCoord)
        colors.add(0xFFFFFFFF.toInt())
      }
      // Reverse winding so the back face points towards -Z
      for (i in 0 until frontTriResult.indices.size step 3) {
        indices.add(backBase + frontTriResult.indices[i + 2])
        indices.add(backBase + frontTriResult.indices[i + 1])
        indices.add(backBase + frontTriResult.indices[i])
      }

      // --- Side walls for outer contour ---
      extrudeSideWall(group.outer.points, halfDepth, true, positions, normals, uvs, colors, indices)

      // --- Side walls for holes ---
      for (hole in group.holes) {
        extrudeSideWall(hole.points, halfDepth, false, positions, normals, uvs, colors, indices)
      }
    }

    // Flip the winding of every triangle by swapping its first and last index.
    for (i in 0 until indices.size step 3) {
      val tmp = indices[i]
      indices[i] = indices[i + 2]
      indices[i + 2] = tmp
    }

    return MeshGeometryData(
        positions = positions.toFloatArray(),
        normals = normals.toFloatArray(),
        uvs = uvs.toFloatArray(),
        colors = colors.toIntArray(),
        indices = indices.toIntArray(),
    )
  }

  private fun extrudeSideWall(
      points: List<Point2D>,
      halfDepth: Float,
      isCCW: Boolean,
      positions: MutableList<Float>,
      normals: MutableList<Float>,
      uvs: MutableList<Float>,
      colors: MutableList<Int>,
      indices: MutableList<Int>,
  ) {
    val n = points.size
    // With fewer than 2 points there is no edge to extrude.
    if (n < 2) return

    // Pre-compute edge normals for all edges: (dy, -dx) of the normalized edge direction
    val nx = FloatArray(n)
    val ny = FloatArray(n)
    for (i in 0 until n) {
      val next = (i + 1) % n
      var dx = points[next].x - points[i].x
      var dy = points[next].y - points[i].y
      // The clamp keeps a zero-length edge from repeated points from dividing by zero. Its normal
      // then becomes (0, 0), so both corners touching it are marked sharp.
      val len = kotlin.math.sqrt(dx * dx + dy * dy).coerceAtLeast(1e-4f)
      dx /= len
      dy /= len
      // (dy, -dx) is the unit normal on the right-hand side of the direction of travel.
      nx[i] = dy; ny[i] = -dx
    }

    // Detect sharp corners (angle between consecutive edges > 30°)
    val isSharp = BooleanArray(n)
    for (i in 0 until n) {
      val prev = (i - 1 + n) % n
      // Both normals are unit length, so the dot product is the cosine of the turn. For example, a
      // square corner gives 0, which is sharp, and a 10° bend gives about 0.985, which is smooth.
      val dot = nx[prev] * nx[i] + ny[prev] * ny[i]
      // dot = cos(angle between normals) — sharp if normals diverge > 30°
      isSharp[i] = dot < 0.866f // cos(30°)
    }

    // Pre-compute cumulative arc length for U texture coordinate
    val cumLen = FloatArray(n + 1)
    cumLen[0] = 0f
    for (i in 0 until n) {
      val next = (i + 1) % n
      val dx = points[next].x - points[i].x
      val dy = points[next].y - points[i].y
      cumLen[i + 1] = cumLen[i] + kotlin.math.sqrt(dx * dx + dy * dy)
    }
    // The clamp keeps u finite when all points coincide.
    val totalLen = cumLen[n].coerceAtLeast(1e-4f)

    var vBase = positions.size / 3

    // Index tables: for smooth corners all share one vertex; for sharp corners
    // each corner has separate end (incoming-face) and start (outgoing-face) vertices.
    val endFrontIdx = IntArray(n)
    val endBackIdx = IntArray(n)
    val startFrontIdx = IntArray(n)
    val startBackIdx = IntArray(n)

    for (i in 0 until n) {
      val corner = points[i]
      // For a unit square starting at a corner, u is 0, 0.25, 0.5 and 0.75 at the four corners.
      val u = cumLen[i] / totalLen
      val prev = (i - 1 + n) % n

      // A sharp corner adds 4 vertices and a smooth one adds 2. vBase must advance by the same
      // count so that later indices line up.
      if (isSharp[i]) {
        // ── Sharp corner: two face-specific normal groups ──
        // End vertices: normal from the incoming edge (prev edge at index prev)
        endFrontIdx[i] = vBase
        positions.add(corner.x); positions.add(corner.y); positions.add(halfDepth)
        normals.add(nx[prev]); normals.add(ny[prev]); normals.add(0f)
        uvs.add(u); uvs.add(1f); colors.add(0xFFFFFFFF.toInt())

        endBackIdx[i] = vBase + 1
        positions.add(corner.x); positions.add(corner.y); positions.add(-halfDepth)
        normals.add(nx[prev]); normals.add(ny[prev]); normals.add(0f)
        uvs.add(u); uvs.add(0f); colors.add(0xFFFFFFFF.toInt())

        // Start vertices: normal from the outgoing edge (edge at index i)
        startFrontIdx[i] = vBase + 2
        positions.add(corner.x); positions.add(corner.y); positions.add(halfDepth)
        normals.add(nx[i]); normals.add(ny[i]); normals.add(0f)
        uvs.add(u); uvs.add(1f); colors.add(0xFFFFFFFF.toInt())

        startBackIdx[i] = vBase + 3
        positions.add(corner.x); positions.add(corner.y); positions.add(-halfDepth)
        normals.add(nx[i]); normals.add(ny[i]); normals.add(0f)
        uvs.add(u); uvs.add(0f); colors.add(0xFFFFFFFF.toInt())

        vBase += 4
      } else {
        // ── Smooth corner: averaged normal, single vertex per plane ──
        var avgNx = nx[prev] + nx[i]
        var avgNy = ny[prev] + ny[i]
        val avgLen = kotlin.math.sqrt(avgNx * avgNx + avgNy * avgNy).coerceAtLeast(1e-4f)
        avgNx /= avgLen; avgNy /= avgLen

        endFrontIdx[i] = vBase
        positions.add(corner.x); positions.add(corner.y); positions.add(halfDepth)
        normals.add(avgNx); normals.add(avgNy); normals.add(0f)
        uvs.add(u); uvs.add(1f); colors.add(0xFFFFFFFF.toInt())

        endBackIdx[i] = vBase + 1
        positions.add(corner.x); positions.add(corner.y); positions.add(-halfDepth)
        normals.add(avgNx); normals.add(avgNy); normals.add(0f)
        uvs.add(u); uvs.add(0f); colors.add(0xFFFFFFFF.toInt())

        // At a smooth corner, start and end share one vertex pair, so the two walls meeting there
        // shade continuously.
        startFrontIdx[i] = vBase
        startBackIdx[i] = vBase + 1

        vBase += 2
      }
    }

    // The closing edge ends at a copy of corner 0 with u = 1, so its texture runs forwards.
    val seamNx = normals[endFrontIdx[0] * 3]
    val seamNy = normals[endFrontIdx[0] * 3 + 1]
    endFrontIdx[0] = vBase
    positions.add(points[0].x); positions.add(points[0].y); positions.add(halfDepth)
    normals.add(seamNx); normals.add(seamNy); normals.add(0f)
    uvs.add(1f); uvs.add(1f); colors.add(0xFFFFFFFF.toInt())
    endBackIdx[0] = vBase + 1
    positions.add(points[0].x); positions.add(points[0].y); positions.add(-halfDepth)
    normals.add(seamNx); normals.add(seamNy); normals.add(0f)
    uvs.add(1f); uvs.add(0f); colors.add(0xFFFFFFFF.toInt())
    vBase += 2

    // Emit quads — each edge uses start-side of its first corner, end-side of its second corner
    for (i in 0 until n) {
      val next = (i + 1) % n
      val tlF = startFrontIdx[i]
      val trF = endFrontIdx[next]
      val blB = startBackIdx[i]
      val brB = endBackIdx[next]
      indices.add(trF); indices.add(tlF); indices.add(blB)
      indices.add(trF); indices.add(blB); indices.add(brB)
    }
  }

  private data class Bounds2D(
      val minX: Float,
      val minY: Float,
      val maxX: Float,
      val maxY: Float,
  ) {
    /**
     * The floor avoids division by zero in the UV math when all points share one x or one y.
     */
    val width: Float
      get() = (maxX - minX).coerceAtLeast(1e-4f)

    val height: Float
      get() = (maxY - minY).coerceAtLeast(1e-4f)
  }

  private fun computeBounds(groups: List<ContourGroup>): Bounds2D {
    // With no groups these sentinels are returned unchanged, but no glyph loop then reads them.
    var minX = Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE
    for (g in groups) {
      for (pt in g.outer.points) {
        if (pt.x < minX) minX = pt.x
        if (pt.y < minY) minY = pt.y
        if (pt.x > maxX) maxX = pt.x
        if (pt.y > maxY) maxY = pt.y
      }
    }
    return Bounds2D(minX, minY, maxX, maxY)
  }
}
