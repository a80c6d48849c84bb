package com.meta.spatial.isdk.handles

import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.DepthWrite
import com.meta.spatial.runtime.MaterialSidedness
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SortOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Creates edge bar and corner arc meshes for the grabbable ISDK panel handle. Use [createGrabbableEdgeMesh],
 * [createGrabbableCornerMesh], or [createResizeCornerMesh] with a single call to get a ready-to-use SceneMesh
 * with built-in materials.
 */
internal object IsdkPanelHandleMeshCreator {

  /**
   * Creates an edge mesh for grabbable panels. Uses quad geometry with the grab_handle_edge shader for
   * rendering.
   *
   * @return SceneMesh for a single edge bar, pre-configured with rendering parameters and material
   */
  fun createGrabbableEdgeMesh(): SceneMesh {
    // Create the material for the edge handle shader
    val material =
        SceneMaterial.custom(
            "data/shaders/isdk/grab_handle_edge",
            arrayOf(
                SceneMaterialAttribute("colorFactor", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("cursorState", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("highlightParams", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("fadeParams", SceneMaterialDataType.Vector4),
            ),
        )

    // Translucent sorting and blending with depth writes off keep the faded bar from blocking what
    // is drawn behind it. Double-sided so it shows from either face.
    material.setSortOrder(SortOrder.TRANSLUCENT)
    material.setBlendMode(BlendMode.TRANSLUCENT)
    material.setDepthWrite(DepthWrite.DISABLE)
    material.setSidedness(MaterialSidedness.DOUBLE_SIDED)
    material.setAttribute("colorFactor", Vector4(0.0f))
    material.setAttribute("cursorState", Vector4(0.0f))
    material.setAttribute("highlightParams", Vector4(0.0f))
    material.setAttribute("fadeParams", Vector4(0.0f))

    // Unit quad centred on the origin in the XY plane, so the entity's scale alone sets the bar's
    // length and width.
    return SceneMesh.quad(Vector3(-0.5f, -0.5f, 0.0f), Vector3(0.5f, 0.5f, 0.0f), material)
  }

  /**
   * Generates an arc ribbon mesh with a configurable sweep angle, inner radius, and ribbon thickness.
   * Suitable for both bare corner styles (narrow, subtle) and interactive resize handles (thick, grabbable).
   * Optional rounded end caps can be enabled for softer endpoints. When [roundedCorners] is true,
   * [capSegments] controls the number of segments used for each end cap.
   *
   * The arc spans from `(π/2 - sweepRadians) / 2` to `(π/2 + sweepRadians) / 2`, creating a symmetrical arc.
   *
   * @param arcDegrees Angular span of the arc in degrees (e.g., 90° for quarter circle, 40° for subtle arc)
   * @param thickness distance between the inner and outer boundaries of the ribbon
   * @param innerRadius distance from the arc center to the inner edge of the ribbon
   * @param segments Number of line segments used to approximate the arc curve (higher = smoother curve)
   * @param material material applied to the whole mesh
   * @param roundedCorners when true, adds circular caps at both arc endpoints
   * @param capSegments Number of pie segments used to approximate each end cap when [roundedCorners] is true
   * @return SceneMesh for a corner arc with the corresponding material
   */
  fun createCornerArcMesh(
      arcDegrees: Float,
      thickness: Float,
      innerRadius: Float,
      segments: Int = 10,
      material: SceneMaterial,
      roundedCorners: Boolean = false,
      capSegments: Int = 10,
  ): SceneMesh {
    val sweepRadians = Math.toRadians(arcDegrees.toDouble()).toFloat()
    // Centres the sweep on 45°, so the arc is symmetric between the X and Y axes. For 90° this
    // gives 0 to π/2; for 55°, about 17.5° to 72.5°.
    val startAngle = (PI.toFloat() / 2f - sweepRadians) / 2f
    val endAngle = startAngle + sweepRadians
    val outerRadius = innerRadius + thickness
    // Caps are half-discs whose diameter equals the ribbon width, centred midway between inner and
    // outer radius, so they close the ribbon flush.
    val capRadius = thickness / 2f
    val capCenterRadius = innerRadius + capRadius

    // The ribbon has segments + 1 inner/outer vertex pairs. Segments must be at least 1, since t
    // below is i / segments.
    val rectangleVertexCount = (segments + 1) * 2
    // Each cap has one centre plus capSegments + 1 rim vertices, and there are two caps.
    val capVertexCount = if (roundedCorners) (capSegments + 2) * 2 else 0
    val vertexCount = rectangleVertexCount + capVertexCount
    // Each ribbon segment is two triangles. Each cap is capSegments triangles, so the two caps
    // together add capSegments * 6 indices.
    val indexCount = segments * 6 + if (roundedCorners) capSegments * 6 else 0

    val positions = FloatArray(vertexCount * 3)
    val normals = FloatArray(vertexCount * 3)
    val uvs = FloatArray(vertexCount * 2)
    val degendematerial = IntArray(vertexCount).apply { fill(-1) }
    val indices = IntArray(indexCount)

    var positionIndex = 0
    var normalIndex = 0
    var uvIndex = 0
    var indexIndex = 0

    var vertexOffset = 0

    // The start cap is written first, so its vertices begin at index 0; its index fan below relies
    // on that.
    if (roundedCorners) {
      val startCosine = cos(startAngle)
      val startSine = sin(startAngle)
      val startCapX = startCosine * capCenterRadius
      val startCapY = startSine * capCenterRadius
      val startDirectionX = cos(startAngle)
      val startDirectionY = sin(startAngle)
      val startTangentX = -sin(startAngle)
      val startTangentY = cos(startAngle)

      // Center vertex
      positions[positionIndex++] = startCapX
      positions[positionIndex++] = startCapY
      positions[positionIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 1f
      uvs[uvIndex++] = 0.5f
      uvs[uvIndex++] = -0.5f
      vertexOffset++

      // The start cap faces away from the arc, so it is rotated by half a turn
      val startCapRotation = startAngle + PI.toFloat()
      // The rim runs from startAngle + π to startAngle + 2π. This half-turn's middle points
      // clockwise, away from the arc. The inclusive range gives capSegments + 1 rim points.
      for (i in 0..capSegments) {
        val segmentAngle = startCapRotation + PI.toFloat() * (i.toFloat() / capSegments)
        val localX = cos(segmentAngle) * capRadius
        val localY = sin(segmentAngle) * capRadius
        val worldX = startCapX + localX
        val worldY = startCapY + localY
        positions[positionIndex++] = worldX
        positions[positionIndex++] = worldY
        positions[positionIndex++] = 0f
        normals[normalIndex++] = 0f
        normals[normalIndex++] = 0f
        normals[normalIndex++] = 1f
        val deltaX = worldX - startCapX
        val deltaY = worldY - startCapY
        val distance = sqrt(deltaX * deltaX + deltaY * deltaY)
        val arcLength = distance / capRadius

        // The projection onto the endpoint's radial direction stays within ±capRadius, i.e.
        // ±thickness / 2. So u spans 0 to 1 across the cap, matching the ribbon's inner (0) and
        // outer (1) u.
        val tangentDistance = deltaX * startDirectionX + deltaY * startDirectionY
        val u = 0.5f + tangentDistance / thickness
        // Rim points sit exactly capRadius from the centre, so arcLength is 1 and v is -1. The
        // caps thus use v in [-1, -0.5], apart from the ribbon's 0 to 1.
        val v = -0.5f - (arcLength * 0.5f)
        uvs[uvIndex++] = u
        uvs[uvIndex++] = v
        vertexOffset++
      }

      for (i in 1..capSegments) {
        // Fan around the start cap's centre at index 0. i + 1 reaches capSegments + 1, the last
        // rim vertex.
        indices[indexIndex++] = 0
        indices[indexIndex++] = i
        indices[indexIndex++] = i + 1
      }
    }

    // 0 without caps, capSegments + 2 with them.
    val arcVertexStart = vertexOffset

    // Generate rectangle vertices between inner and outer radius
    for (i in 0..segments) {
      val t = i.toFloat() / segments
      val angle = startAngle + sweepRadians * t
      val cos = cos(angle)
      val sin = sin(angle)

      // Inner vertex
      positions[positionIndex++] = cos * innerRadius
      positions[positionIndex++] = sin * innerRadius
      positions[positionIndex++] = 0f

      normals[normalIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 1f

      // UV for inner vertex: left edge (0) at angle t position
      uvs[uvIndex++] = 0f
      uvs[uvIndex++] = t

      // Outer vertex
      positions[positionIndex++] = cos * outerRadius
      positions[positionIndex++] = sin * outerRadius
      positions[positionIndex++] = 0f

      normals[normalIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 1f

      // UV for outer vertex: right edge (1) at angle t position
      uvs[uvIndex++] = 1f
      uvs[uvIndex++] = t
    }

    // Generate indices for rectangle triangles (2 triangles per segment)
    for (i in 0 until segments) {
      // Vertices are interleaved inner, outer per step, so step i's pair starts at base and the
      // next step's pair at base + 2.
      val base = arcVertexStart + i * 2
      // First triangle: inner[i], outer[i], inner[i+1]
      indices[indexIndex++] = base
      indices[indexIndex++] = base + 1
      indices[indexIndex++] = base + 2
      // Second triangle: outer[i], outer[i+1], inner[i+1]
      indices[indexIndex++] = base + 1
      indices[indexIndex++] = base + 3
      indices[indexIndex++] = base + 2
    }

    val arcVertexNext = arcVertexStart + rectangleVertexCount
    // The end cap's centre follows the ribbon. vertexOffset is not advanced past here, so this
    // offset alone indexes the end cap.
    val endVertexOffset = arcVertexNext

    if (roundedCorners) {
      val endCosine = cos(endAngle)
      val endSine = sin(endAngle)
      val endCapX = endCosine * capCenterRadius
      val endCapY = endSine * capCenterRadius
      val endDirectionX = cos(endAngle)
      val endDirectionY = sin(endAngle)

      // Center vertex
      positions[positionIndex++] = endCapX
      positions[positionIndex++] = endCapY
      positions[positionIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 0f
      normals[normalIndex++] = 1f
      uvs[uvIndex++] = 0.5f
      uvs[uvIndex++] = -0.5f

      for (i in 0..capSegments) {
        // Half-turn from endAngle to endAngle + π, bulging counterclockwise past the arc's end.
        val segmentAngle = endAngle + PI.toFloat() * (i.toFloat() / capSegments)
        val localX = cos(segmentAngle) * capRadius
        val localY = sin(segmentAngle) * capRadius
        val worldX = endCapX + localX
        val worldY = endCapY + localY
        positions[positionIndex++] = worldX
        positions[positionIndex++] = worldY
        positions[positionIndex++] = 0f
        normals[normalIndex++] = 0f
        normals[normalIndex++] = 0f
        normals[normalIndex++] = 1f
        val deltaX = worldX - endCapX
        val deltaY = worldY - endCapY
        val distance = sqrt(deltaX * deltaX + deltaY * deltaY)
        val arcLength = distance / capRadius

        // UV mapping for right cap:
        // - U follows the offset projected onto the radial direction of the arc endpoint
        // - V is -0.5 at the cap center and -1 at the cap's outer edge
        val tangentDistance = deltaX * endDirectionX + deltaY * endDirectionY
        val u = 0.5f + tangentDistance / thickness
        val v = -0.5f - (arcLength * 0.5f)
        uvs[uvIndex++] = u
        uvs[uvIndex++] = v
      }


      for (i in 1..capSegments) {
        indices[indexIndex++] = endVertexOffset
        indices[indexIndex++] = endVertexOffset + i
        indices[indexIndex++] = endVertexOffset + i + 1
      }
    }

    // One range spanning every index, so the ribbon and both caps share the single material.
    val materials = intArrayOf(0, indexCount)

    return SceneMesh.meshWithMaterials(
        positions,
        normals,
        uvs,
        degendematerial,
        indices,
        materials,
        arrayOf(material),
        false,
    )
  }

  /**
   * Generates a 55-degree corner arc mesh with rounded end caps, using the resize_corner material.
   * Thin wrapper around [createCornerArcMesh].
   *
   * @return SceneMesh for a corner arc with the corresponding material
   */
  fun createResizeCornerMesh(): SceneMesh {
    val material =
        SceneMaterial.custom(
            "data/shaders/isdk/resize_corner",
            arrayOf(
                SceneMaterialAttribute("color", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("thickness", SceneMaterialDataType.Vector4),
            ),
        )

    material.setSortOrder(SortOrder.TRANSLUCENT)
    material.setBlendMode(BlendMode.TRANSLUCENT)
    material.setDepthWrite(DepthWrite.DISABLE)
    material.setSidedness(MaterialSidedness.DOUBLE_SIDED)
    material.setAttribute("color", Vector4(0.0f))
    material.setAttribute("thickness", Vector4(0.0f))

    // Same value as normalThickness in IsdkPanelResizeCornerStateMachine, which animates toward
    // 0.0033 on grab.
    val thickness = 0.0040f
    val innerRadius = 0.035f
    return createCornerArcMesh(
        arcDegrees = 55f,
        thickness = thickness,
        innerRadius = innerRadius,
        roundedCorners = true,
        capSegments = 10,
        material = material,
    )
  }

  /** Generates a 90-degree corner arc mesh without end caps, using the grab_handle_corner material. */
  fun createGrabbableCornerMesh(): SceneMesh {
    val material =
        SceneMaterial.custom(
            "data/shaders/isdk/grab_handle_corner",
            arrayOf(
                SceneMaterialAttribute("colorFactor", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("cursorState", SceneMaterialDataType.Vector4),
                SceneMaterialAttribute("highlightParams", SceneMaterialDataType.Vector4),
            ),
        )

    material.setSortOrder(SortOrder.TRANSLUCENT)
    material.setBlendMode(BlendMode.TRANSLUCENT)
    material.setDepthWrite(DepthWrite.DISABLE)
    material.setSidedness(MaterialSidedness.DOUBLE_SIDED)
    material.setAttribute("colorFactor", Vector4(0.0f))
    material.setAttribute("cursorState", Vector4(0.0f))
    material.setAttribute("highlightParams", Vector4(0.0f))

    // Uses the default 10 segments and no end caps.
    return createCornerArcMesh(
        arcDegrees = 90f,
        thickness = 0.0025f,
        innerRadius = 0.02f,
        material = material,
    )
  }
}
