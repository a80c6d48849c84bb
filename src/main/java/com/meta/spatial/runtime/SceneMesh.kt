package com.meta.spatial.runtime

import android.net.Uri
import com.meta.spatial.core.Bound3D
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.Matrix44
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.Vector3

/** Represents a scene mesh backed by a native handle. */
@DoNotStripNative
@HoldsNativeHandle
class SceneMesh {
  private lateinit var state: NativeHandleCleaner.NativeState
  private var cleanupToken: NativeHandleCleaner.Token? = null

  val handle: Long
    get() = state.handle

  // Materials are resolved lazily from native unless they were set up front.
  private val materialsLock = Any()
  /**
   * The separate flag tells "not yet asked" apart from "resolved", since a resolved value may be
   * null after destroy().
   */
  private var _materials: Array<SceneMaterial>? = null
  private var _materialsResolved: Boolean = false
  var associatedFiles: Array<Uri>? = null
    private set

  // Sets prebuilt materials up front so they are not resolved lazily from native.
  private fun setEagerMaterials(mats: Array<SceneMaterial>) {
    _materials = mats
    _materialsResolved = true
  }

  /**
   * Not cached: every read makes a new native call and returns a new array.
   */
  val animationTracks: Array<AnimationTrack>
    get() = nativeGetAnimationTracks(handle)

  /**
   * Also read from native on every access. nodeNameToId uses it only once.
   */
  val nodeCount: Int
    get() = nativeGetNodeCount(handle)

  protected constructor(
      minx: Float,
      miny: Float,
      minz: Float,
      maxx: Float,
      maxy: Float,
      maxz: Float,
      material: SceneMaterial,
  ) {
    setEagerMaterials(arrayOf(material))
    adopt(nativeCreateBoxWithMaterial(minx, miny, minz, maxx, maxy, maxz, material.handle))
  }

  protected constructor(radius: Float, material: SceneMaterial) {
    setEagerMaterials(arrayOf(material))
    adopt(nativeCreateSphereWithMaterial(radius, material.handle))
  }

  /**
   * The mesh takes over the given handle: it is registered for cleanup and later destroyed through
   * nativeDestroyStatic, so the caller must not destroy it separately.
   */
  protected constructor(handle: Long, material: SceneMaterial) {
    setEagerMaterials(arrayOf(material))
    adopt(handle)
  }

  protected constructor(handle: Long, material0: SceneMaterial, material1: SceneMaterial) {
    setEagerMaterials(arrayOf(material0, material1))
    adopt(handle)
  }

  protected constructor(handle: Long, materials: Array<SceneMaterial>) {
    setEagerMaterials(materials)
    adopt(handle)
  }

  protected constructor(min: Vector3, max: Vector3, material: SceneMaterial) {
    setEagerMaterials(arrayOf(material))
    adopt(
        nativeCreateBoxWithMaterial(min.x, min.y, min.z, max.x, max.y, max.z, material.handle))
  }

  /**
   * No eager materials here, so the first materials read fetches them from native and wraps each
   * handle in a new SceneMaterial.
   */
  constructor(handle: Long) {
    adopt(handle)
  }

  // Loaded via a glb file
  constructor(
      filename: String,
      defaultShaderOverride: String,
      defaultSceneOverride: Int = -1,
  ) {
    // The isLoggable check avoids building the map when DEBUG output is off.
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG,
          logger.category,
          logger.scopeName,
          "Attempting to load",
          mapOf("filename" to filename),
      )
    }
    val handle = nativeCreateGlb(filename, defaultShaderOverride, defaultSceneOverride)
    adopt(handle)
    // After this block associatedFiles is never null for a GLB mesh. A null array, a null entry or
    // an exception all reduce to an empty or shorter array. Meshes built any other way leave it
    // null.
    associatedFiles =
        try {
          nativeGetAssociatedFiles(handle)
              ?.map { it?.let { Uri.parse(it) } }
              ?.filterNotNull()
              ?.toTypedArray() ?: emptyArray<Uri>()
        } catch (e: Exception) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
            SpatialLogger.log(
                SpatialLogger.Level.WARN,
                logger.category,
                logger.scopeName,
                "Failed to get associated files",
                mapOf("filename" to filename, "error" to e.message),
            )
          }
          emptyArray<Uri>()
        }
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG,
          logger.category,
          logger.scopeName,
          "Asset Dependencies",
          mapOf("files" to associatedFiles?.joinToString(", ")),
      )
    }
  }

  protected constructor(
      filename: String,
      materials: List<SceneMaterial>,
      defaultSceneOverride: Int = -1,
  ) {

    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG,
          logger.category,
          logger.scopeName,
          "Attempting to load",
          mapOf("filename" to filename),
      )
    }

    // Handles are passed in list order, so native material i matches index i of the array stored
    // below.
    val materialHandles = materials.map { it.handle }.toLongArray()

    adopt(nativeCreateGlbWithMaterials(filename, materialHandles, defaultSceneOverride))
    // Stored as a copy of the list's elements, so adding to the caller's list afterwards does not
    // change this mesh's materials.
    setEagerMaterials(materials.toTypedArray()) // set once at creation

    associatedFiles =
        try {
          nativeGetAssociatedFiles(handle)
              ?.map { it?.let { Uri.parse(it) } }
              ?.filterNotNull()
              ?.toTypedArray() ?: emptyArray<Uri>()
        } catch (e: Exception) {
          if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, logger.category)) {
            SpatialLogger.log(
                SpatialLogger.Level.WARN,
                logger.category,
                logger.scopeName,
                "Failed to get associated files",
                mapOf("filename" to filename, "error" to e.message),
            )
          }
          emptyArray<Uri>()
        }
    if (SpatialLogger.isLoggable(SpatialLogger.Level.DEBUG, logger.category)) {
      SpatialLogger.log(
          SpatialLogger.Level.DEBUG,
          logger.category,
          logger.scopeName,
          "Asset Dependencies",
          mapOf("files" to associatedFiles?.joinToString(", ")),
      )
    }
  }

  // Adopt a freshly-created native handle and register it for cleanup.
  private fun adopt(nativeHandle: Long) {
    // Every constructor calls this exactly once. Reading handle before it runs throws, because
    // state is lateinit. The cleanup lambda uses only the handle it is passed and a companion
    // function, so it holds no reference to this instance.
    state = NativeHandleCleaner.NativeState(nativeHandle)
    cleanupToken = NativeHandleCleaner.register(this, state, "SceneMesh") { h -> nativeDestroyStatic(h) }
  }

  /**
   * Resolved at most once under materialsLock. Eager constructors and destroy() set the flag
   * first, so later reads return their array, or null, without calling native. A zero handle also
   * skips the native call and returns null. The cached array itself is returned, not a copy.
   */
  val materials: Array<SceneMaterial>?
    get() =
        synchronized(materialsLock) {
          val h = handle
          if (!_materialsResolved && h != 0L) {
            val mats = nativePopulateMaterials(h)
            _materials = Array(mats.size) { i -> SceneMaterial(mats[i]) }
            _materialsResolved = true
          }
          _materials
        }

  /**
   * Returns null only when materials is null. An index outside the array throws instead of
   * returning null.
   */
  fun getMaterial(index: Int): SceneMaterial? = materials?.get(index)

  fun getMaterialIndexForNodeMeshElement(nodeId: Int, meshElementId: Int): Int =
      nativeGetMaterialIndexForNodeMeshElement(handle, nodeId, meshElementId)

  fun getMaterialIndex(material: String): Int = nativeGetMaterialIndex(handle, material)

  fun getMaterialName(materialIndex: Int): String = nativeGetMaterialName(handle, materialIndex)

  /**
   * Unlike the index overload, any index outside 0 until size, including a negative one, yields
   * null rather than throwing.
   */
  fun getMaterial(material: String): SceneMaterial? {
    val materialId: Int = getMaterialIndex(material)
    return materialId.takeIf { it >= 0 && it < (materials?.size ?: 0) }?.let { materials?.get(it) }
  }

  fun getNodeName(index: Int): String = nativeGetNodeName(handle, index)

  /**
   * Returns -1 for a name that is not in the map.
   */
  fun getNodeIndex(name: String): Int = nodeNameToId[name] ?: -1

  fun getNodeLocalMatrix(index: Int): Matrix44 = nativeGetNodeLocalMatrix(handle, index)

  fun calculateNodeGlobalMatrix(index: Int): Matrix44 = nativeCalculateNodeGlobalMatrix(handle, index)

  fun computeCombinedBounds(): Bound3D = nativeComputeCombinedBounds(handle)

  /**
   * With the default false, the BVH is not rebuilt for the new geometry.
   */
  fun updateWithTriangleMesh(triMesh: TriangleMesh, updateBVH: Boolean = false) {
    nativeUpdateWithTriangleMesh(handle, triMesh.handle, updateBVH)
  }

  fun updateCylinderSurface(radius: Float, height: Float, fractionOfCircle: Float) {
    nativeUpdateCylinderSurface(handle, radius, height, fractionOfCircle)
  }

  /** Update mesh geometry directly from native memory addresses. */
  fun updateGeometryDirect(
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      updateBVH: Boolean = false,
  ) {
    // The pointers are raw native addresses. Each buffer must be large enough for vertexCount
    // vertices or indexCount indices for the duration of this call.
    nativeUpdateGeometryDirect(
        handle,
        positionsPtr,
        normalsPtr,
        uvsPtr,
        colorsPtr,
        indicesPtr,
        vertexCount,
        indexCount,
        updateBVH,
    )
  }

  /** Update mesh geometry directly from native memory addresses, with material ranges. */
  fun updateGeometryDirect(
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
      updateBVH: Boolean = false,
  ) {
    nativeUpdateGeometryDirectWithMaterialRanges(
        handle,
        positionsPtr,
        normalsPtr,
        uvsPtr,
        colorsPtr,
        indicesPtr,
        vertexCount,
        indexCount,
        materialRanges,
        updateBVH,
    )
  }

  /** Set a geometry writer from native memory addresses, with material ranges. */
  fun setGeometryWriter(
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
  ) {
    nativeSetGeometryWriter(
        handle,
        positionsPtr,
        normalsPtr,
        uvsPtr,
        colorsPtr,
        indicesPtr,
        vertexCount,
        indexCount,
        materialRanges,
    )
  }

  /**
   * Holds materialsLock so a concurrent materials read cannot populate from the handle while it is
   * being cleaned. Marking materials resolved with a null array makes every later read return null
   * and never reach native again.
   */
  fun destroy() {
    synchronized(materialsLock) {
      cleanupToken?.cleanNow()
      _materials = null
      _materialsResolved = true
    }
  }

  /**
   * Built once on first use from nodeCount at that moment. Later node changes are not reflected.
   * If two nodes share a name, the higher index wins because put overwrites.
   */
  val nodeNameToId: Map<String, Int> by lazy {
    buildMap { for (i in 0 until nodeCount) put(getNodeName(i), i) }
  }

  /**
   * associate keeps the last entry for a repeated track name, so duplicate names map to the last
   * track's id.
   */
  val animationNameToTrack: Map<String, Int> by lazy {
    animationTracks.associate { track -> track.name to track.id }
  }

  /**
   * Computed on first access and cached. computeCombinedBounds() does not read it and queries
   * native on every call, so geometry updates are reflected there.
   */
  private val computeCombinedBounds_ by lazy { nativeComputeCombinedBounds(handle) }

  private external fun nativeCreateBoxWithMaterial(
      minx: Float,
      miny: Float,
      minz: Float,
      maxx: Float,
      maxy: Float,
      maxz: Float,
      material: Long,
  ): Long

  private external fun nativeCreateSphereWithMaterial(radius: Float, material: Long): Long

  private external fun nativeCreateGlb(
      filename: String,
      defaultShaderOverride: String,
      defaultSceneOverride: Int,
  ): Long

  private external fun nativeCreateGlbWithMaterials(
      filename: String,
      materials: LongArray,
      defaultSceneOverride: Int,
  ): Long

  private external fun nativeGetAnimationTracks(mesh: Long): Array<AnimationTrack>

  private external fun nativeGetNodeCount(mesh: Long): Int

  private external fun nativePopulateMaterials(mesh: Long): LongArray

  private external fun nativeGetMaterialCount(mesh: Long): Int

  private external fun nativeGetMaterialIndexForNodeMeshElement(
      mesh: Long,
      nodeId: Int,
      meshElementId: Int,
  ): Int

  private external fun nativeGetMaterialIndex(mesh: Long, material: String): Int

  private external fun nativeGetMaterialName(mesh: Long, materialIndex: Int): String

  private external fun nativeGetNodeLocalMatrix(mesh: Long, index: Int): Matrix44

  private external fun nativeCalculateNodeGlobalMatrix(mesh: Long, index: Int): Matrix44

  private external fun nativeComputeCombinedBounds(mesh: Long): Bound3D

  private external fun nativeUpdateWithTriangleMesh(mesh: Long, triMesh: Long, updateBVH: Boolean)

  private external fun nativeUpdateCylinderSurface(
      mesh: Long,
      radius: Float,
      height: Float,
      fractionOfCircle: Float,
  )

  private external fun nativeUpdateGeometryDirect(
      mesh: Long,
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      updateBVH: Boolean,
  )

  private external fun nativeUpdateGeometryDirectWithMaterialRanges(
      mesh: Long,
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
      updateBVH: Boolean,
  )

  private external fun nativeSetGeometryWriter(
      mesh: Long,
      positionsPtr: Long,
      normalsPtr: Long,
      uvsPtr: Long,
      colorsPtr: Long,
      indicesPtr: Long,
      vertexCount: Int,
      indexCount: Int,
      materialRanges: IntArray,
  )

  private external fun nativeGetNodeName(mesh: Long, index: Int): String

  private external fun nativeGetAssociatedFiles(handle: Long): Array<String>?

  @DoNotStripNative
  companion object {
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.MESH, "SceneMesh")

    /**
     * Loads a scene mesh from a GLB file that might have additional resources and relative URIs.
     *
     * @param filename The path to the GLB file.
     * @param defaultShaderOverride An optional shader override.
     * @param defaultSceneOverride An optional index of the default scene to override whatever the
     * glb specifies.
     * @return A new SceneMesh instance created from the GLB file.
     */
    fun loadLocalFile(
        filename: String,
        defaultShaderOverride: String = "",
        defaultSceneOverride: Int = -1,
    ): SceneMesh = SceneMesh(filename, defaultShaderOverride, defaultSceneOverride)

    /** Loads a scene mesh from a GLB file, applying prebuilt SceneMateral instances. */
    fun loadLocalFile(
        filename: String,
        materials: List<SceneMaterial>,
        defaultSceneOverride: Int = -1,
    ): SceneMesh {
      // Evaluated without effect; the results are not used.
      materials.isEmpty()
      materials.all { it != null }
      return SceneMesh(filename, materials, defaultSceneOverride)
    }

    /**
     * Create mesh from a box, depending on configured material.
     *
     * @param minx Minimum x of the box
     * @param miny Minimum y of the box
     * @param minz Minimum z of the box
     * @param maxx Maximum x of the box
     * @param maxy Maximum y of the box
     * @param maxz Maximum z of the box
     * @param material Material to use for the box
     * @return A new SceneMesh instance representing a box
     */
    fun box(
        minx: Float,
        miny: Float,
        minz: Float,
        maxx: Float,
        maxy: Float,
        maxz: Float,
        material: SceneMaterial,
    ): SceneMesh {
      return SceneMesh(minx, miny, minz, maxx, maxy, maxz, material)
    }

    fun box(min: Vector3, max: Vector3, material: SceneMaterial): SceneMesh =
        SceneMesh(min, max, material)

    /**
     * Create mesh from a sphere, depending on configured material.
     *
     * @param radius Radius of the sphere
     * @param material Material to use for the sphere
     * @return A new SceneMesh instance representing a sphere
     */
    fun sphere(radius: Float, material: SceneMaterial): SceneMesh {
      return SceneMesh(radius, material)
    }

    /**
     * Create mesh from a dome, depending on configured material.
     *
     * @param radius Radius of the dome
     * @param material Material to use for the dome
     * @return A new SceneMesh instance representing a dome
     */
    fun dome(radius: Float, material: SceneMaterial): SceneMesh {
      // The native mesh is created before the constructor runs. The constructor then adopts that
      // handle and stores the material eagerly.
      return SceneMesh(nativeCreateDomeWithMaterial(radius, material.handle), material)
    }

    /**
     * Create mesh from a skybox, depending on configured material.
     *
     * @param radius Radius of the skybox
     * @param material Material to use for the skybox
     * @return A new SceneMesh instance representing a skybox
     */
    fun skybox(radius: Float, material: SceneMaterial): SceneMesh {
      return SceneMesh(nativeCreateSkyBoxWithMaterial(radius, material.handle), material)
    }

    /**
     * Create a mesh from an axis
     *
     * @param size Size of the axis
     * @param thickness Thickness of the axis
     * @param material Material to use for the axis
     * @return A new SceneMesh instance representing the axis
     */
    fun axis(size: Float, thickness: Float, material: SceneMaterial): SceneMesh {
      return SceneMesh(nativeCreateAxisWithMaterial(size, thickness, material.handle), material)
    }

    /**
     * Create mesh from a quad material applies to the entire shape, depending on configured
     * material.
     *
     * @param min Minimum corner of the quad
     * @param max Maximum corner of the quad
     * @param material Material to use for the quad
     * @return A new SceneMesh instance representing a quad
     */
    fun quad(min: Vector3, max: Vector3, material: SceneMaterial): SceneMesh {
      val handle = nativeCreateQuadWithMaterial(min.x, min.y, min.z, max.x, max.y, max.z, material.handle)
      return SceneMesh(handle, material)
    }

    /**
     * Create mesh from a rounded box material applies to the entire shape, depending on configured
     * material.
     *
     * @param min Minimum corner of the box
     * @param max Maximum corner of the box
     * @param edgeRadius Radius of the box edges
     * @param material Material to use for the box
     * @return A new SceneMesh instance representing a rounded box
     */
    fun roundedBox(
        min: Vector3,
        max: Vector3,
        edgeRadius: Vector3,
        material: SceneMaterial,
    ): SceneMesh {
      val handle =
          nativeCreateRoundedBoxWithMaterial(
              min.x,
              min.y,
              min.z,
              max.x,
              max.y,
              max.z,
              edgeRadius.x,
              edgeRadius.y,
              edgeRadius.z,
              material.handle,
          )
      return SceneMesh(handle, material)
    }

    /**
     * Create cylinder mesh from a cylinder surface (sector) depending on configured material(s).
     *
     * @param radius Radius of the cylinder
     * @param height Height of the cylinder
     * @param fractionOfCircle Fraction of the circle that the cylinder spans
     * @param material Material to apply on front side
     * @param materialBack Material to apply on back side (optional)
     * @return A new SceneMesh instance representing a cylinder surface
     */
    fun cylinderSurface(
        radius: Float,
        height: Float,
        fractionOfCircle: Float,
        material: SceneMaterial,
        materialBack: SceneMaterial? = null,
    ): SceneMesh {
      // Without a back material, 0L is passed as its handle and the mesh holds one material.
      // Otherwise it holds two, front first.
      return SceneMesh(
          nativeCreateCylinderSurfaceWithMaterial(
              radius,
              height,
              fractionOfCircle,
              material.handle,
              materialBack?.handle ?: 0L,
          ),
          if (materialBack == null) arrayOf(material) else arrayOf(material, materialBack),
      )
    }

    fun equirectSurface(
        radius: Float,
        centralHorizontalAngle: Float,
        upperVerticalAngle: Float,
        lowerVerticalAngle: Float,
        material: SceneMaterial,
    ): SceneMesh {
      val handle =
          nativeCreateEquirectSurfaceWithMaterial(
              radius,
              centralHorizontalAngle,
              upperVerticalAngle,
              lowerVerticalAngle,
              material.handle,
          )
      return SceneMesh(handle, material)
    }

    fun panel(
        min: Vector3,
        max: Vector3,
        edgeRadius: Vector3,
        materialPanel: SceneMaterial,
        materialGlass: SceneMaterial,
    ): SceneMesh {
      val handle =
          nativeCreatePanelWithMaterials(
              min.x,
              min.y,
              min.z,
              max.x,
              max.y,
              max.z,
              edgeRadius.x,
              edgeRadius.y,
              edgeRadius.z,
              materialPanel.handle,
              materialGlass.handle,
          )
      // Stored in the order panel, glass, matching the order the handles are passed to native.
      return SceneMesh(handle, materialPanel, materialGlass)
    }

    /**
     * Create a mesh from raw vertex data.
     *
     * @param positions Array of vertex positions (x, y, z)
     * @param normals Array of vertex normals (x, y, z)
     * @param uvs Array of vertex UV coordinates (u, v)
     * @param colors Array of vertex colors
     * @param indices Array of triangle indices
     * @param materialRanges Array defining material index ranges
     * @param materials Array of materials to apply to different mesh sections
     * @param createBVH If true, creates a BVH for scene queries
     * @return A new SceneMesh instance created from the provided data
     */
    fun meshWithMaterials(
        positions: FloatArray,
        normals: FloatArray,
        uvs: FloatArray,
        colors: IntArray,
        indices: IntArray,
        materialRanges: IntArray,
        materials: Array<SceneMaterial>,
        createBVH: Boolean,
    ): SceneMesh {
      // An empty secondary UV array lets this overload share one native entry point with the UV1
      // overload.
      val uv1s = FloatArray(0)
      val handle =
          nativeCreateMeshWithMaterials(
              positions,
              normals,
              uvs,
              uv1s,
              colors,
              indices,
              materialRanges,
              materials.map { it.handle }.toLongArray(),
              createBVH,
          )
      // Copies the array so that later writes to the caller's array do not alter this mesh's
      // material list. The SceneMaterial objects themselves are shared.
      return SceneMesh(handle, materials.copyOf())
    }

    /**
     * Create a mesh from raw vertex data including a secondary UV channel (UV1).
     *
     * @param positions Array of vertex positions (x, y, z)
     * @param normals Array of vertex normals (x, y, z)
     * @param uvs Array of primary vertex UV coordinates (u, v)
     * @param uv1s Array of secondary vertex UV coordinates (u, v)
     * @param colors Array of vertex colors
     * @param indices Array of triangle indices
     * @param materialRanges Array defining material index ranges
     * @param materials Array of materials to apply to different mesh sections
     * @param createBVH If true, creates a BVH for scene queries
     * @return A new SceneMesh instance created from the provided data
     */
    fun meshWithMaterials(
        positions: FloatArray,
        normals: FloatArray,
        uvs: FloatArray,
        uv1s: FloatArray,
        colors: IntArray,
        indices: IntArray,
        materialRanges: IntArray,
        materials: Array<SceneMaterial>,
        createBVH: Boolean,
    ): SceneMesh {
      val handle =
          nativeCreateMeshWithMaterials(
              positions,
              normals,
              uvs,
              uv1s,
              colors,
              indices,
              materialRanges,
              materials.map { it.handle }.toLongArray(),
              createBVH,
          )
      return SceneMesh(handle, materials.copyOf())
    }

    /**
     * Create a single-sided quad centered at the origin.
     *
     * @param halfWidth Half width of the quad
     * @param halfHeight Half height of the quad
     * @param material Material to apply to the quad
     * @return A new SceneMesh instance representing a quad
     */
    fun singleSidedQuad(halfWidth: Float, halfHeight: Float, material: SceneMaterial): SceneMesh {
      // Four corners in the z = 0 plane, ordered bottom-left, bottom-right, top-right, top-left.
      // For example, with halfWidth 2 and halfHeight 1 the corners are (-2,-1), (2,-1), (2,1) and
      // (-2,1).
      val positions =
          floatArrayOf(
              -halfWidth,
              -halfHeight,
              0f,
              halfWidth,
              -halfHeight,
              0f,
              halfWidth,
              halfHeight,
              0f,
              -halfWidth,
              halfHeight,
              0f,
          )
      // All four normals point along +z, matching the winding of the indices below.
      val normals =
          floatArrayOf(
              0f,
              0f,
              1f,
              0f,
              0f,
              1f,
              0f,
              0f,
              1f,
              0f,
              0f,
              1f,
          )
      // v runs downward: the bottom corners get v = 1 and the top corners get v = 0.
      val uvs =
          floatArrayOf(
              0f,
              1f,
              1f,
              1f,
              1f,
              0f,
              0f,
              0f,
          )
      // All 32 bits are set in each of the four vertex colors.
      val colors = intArrayOf(-0x1, -0x1, -0x1, -0x1)
      // Two triangles, (0,1,2) and (0,2,3), both counter-clockwise when seen from +z.
      val indices = intArrayOf(0, 1, 2, 0, 2, 3)
      // One range covering all 6 indices, so the single material applies to the whole quad.
      val materialRanges = intArrayOf(0, 6)
      return meshWithMaterials(
          positions,
          normals,
          uvs,
          colors,
          indices,
          materialRanges,
          arrayOf(material),
          false,
      )
    }

    /**
     * Create a mesh from triangle mesh data.
     *
     * @param mesh TriangleMesh object containing the mesh data
     * @param createBVH If true, creates a BVH for scene queries
     * @return A new SceneMesh instance created from the triangle mesh
     */
    fun fromTriangleMesh(mesh: TriangleMesh, createBVH: Boolean): SceneMesh {
      val handle = nativeCreateWithTriangleMesh(mesh.handle, createBVH)
      // Same shallow copy, taken from the triangle mesh's materials at creation time.
      return SceneMesh(handle, mesh.materials.copyOf())
    }

    @DoNotStripNative @JvmStatic external fun nativeDestroyStatic(handle: Long)

    private external fun nativeCreateDomeWithMaterial(radius: Float, material: Long): Long

    private external fun nativeCreateSkyBoxWithMaterial(radius: Float, material: Long): Long

    private external fun nativeCreateAxisWithMaterial(
        size: Float,
        thickness: Float,
        material: Long,
    ): Long

    private external fun nativeCreateQuadWithMaterial(
        minx: Float,
        miny: Float,
        minz: Float,
        maxx: Float,
        maxy: Float,
        maxz: Float,
        material: Long,
    ): Long

    private external fun nativeCreateRoundedBoxWithMaterial(
        minx: Float,
        miny: Float,
        minz: Float,
        maxx: Float,
        maxy: Float,
        maxz: Float,
        radx: Float,
        rady: Float,
        radz: Float,
        material: Long,
    ): Long

    private external fun nativeCreateCylinderSurfaceWithMaterial(
        radius: Float,
        height: Float,
        fractionOfCircle: Float,
        material: Long,
        materialBack: Long,
    ): Long

    private external fun nativeCreateEquirectSurfaceWithMaterial(
        radius: Float,
        centralHorizontalAngle: Float,
        upperVerticalAngle: Float,
        lowerVerticalAngle: Float,
        materialFront: Long,
    ): Long

    private external fun nativeCreatePanelWithMaterials(
        minx: Float,
        miny: Float,
        minz: Float,
        maxx: Float,
        maxy: Float,
        maxz: Float,
        radx: Float,
        rady: Float,
        radz: Float,
        materialPanel: Long,
        materialGlass: Long,
    ): Long

    private external fun nativeCreateMeshWithMaterials(
        positions: FloatArray,
        normals: FloatArray,
        uvs: FloatArray,
        uv1s: FloatArray,
        colors: IntArray,
        indices: IntArray,
        materialRanges: IntArray,
        materials: LongArray,
        createBVH: Boolean,
    ): Long

    private external fun nativeCreateWithTriangleMesh(handle: Long, createBVH: Boolean): Long
  }
}
