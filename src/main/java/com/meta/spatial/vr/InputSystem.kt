/*
 * Turns each active local controller or hand into a ray into the scene, sends the hits and button
 * changes to the scene as input, and draws a cursor quad at each pointer hit. Each frame, execute
 * picks one of two paths per controller: a short 0.2 m direct-touch segment when direct touch is
 * enabled and hits something, or else a long pointer ray of maxPointerDistance. Both paths move a
 * local point into world space with the pose's rotation and translation. Cursor quads are written
 * into slots of a single TriangleMesh shared by all controllers; lastContactPoints records how
 * many slots were filled on the last visible frame, so surplus slots can be collapsed later.
 * Pointer results also go to locomotionSystem and to an InputStateMachine.
 */
package com.meta.spatial.vr

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SceneTexture
import com.meta.spatial.runtime.TriangleMesh
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Transform

@Deprecated(
    message =
        "This system is deprecated and has been replaced by IsdkSystem. " +
            "To use this system instead, change the inputSystemType argument on VrFeature."
)
class InputSystem(val locomotionSystem: LocomotionSystem, val ctx: Context) : SystemBase() {
  companion object {
    /**
     * These defaults feed the cursor size formula in execute: (scale + headDistance * depthScale)
     * * actuatedRatio-if-pressed * multiplier.
     */
    val DEFAULT_CURSOR_ACTUATED_RATIO = 1f / 1.2f
    val DEFAULT_CURSOR_SCALE = 0.00032f
    val DEFAULT_CURSOR_DEPTH_SCALE = 0.0112f
    val DEFAULT_CURSOR_SCALE_MULTIPLIER = 3f / 4f
  }

  /**
   * Length in metres of the pointer ray cast when no direct-touch hit is found.
   */
  var maxPointerDistance: Float = 5.0f
  var active: Boolean = true
    private set

  var directInputEnabled: Boolean = true
    private set

  /**
   * Capacity of the shared cursor mesh, so at most 20 cursor quads can be drawn per frame; extra
   * hits are not drawn.
   */
  private val maxContactPoints = 20

  private var cursor: SceneObject? = null
  private var cursorMesh: SceneMesh? = null
  private var triMesh: TriangleMesh? = null
  private var lastContactPoints = 0

  /**
   * These bits are masked per hand and only count while a direct-touch hit is closer than 0.1 m.
   */
  var touchButtons = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
  /**
   * Pointer presses in this set make the cursor opaque and smaller, and the set is also passed to
   * the state machine.
   */
  var selectButtons =
      ButtonBits.ButtonA or
          ButtonBits.ButtonX or
          ButtonBits.ButtonTriggerL or
          ButtonBits.ButtonTriggerR

  private var leftHandDirectionOverride: Vector3? = null
  private var rightHandDirectionOverride: Vector3? = null

  private val inputStateMachine = InputStateMachine()

  var cursorScale: Float = DEFAULT_CURSOR_SCALE
  var cursorDepthScale: Float = DEFAULT_CURSOR_DEPTH_SCALE
  var cursorActuatedRatio: Float = DEFAULT_CURSOR_ACTUATED_RATIO
  var cursorScaleMultiplier: Float = DEFAULT_CURSOR_SCALE_MULTIPLIER

  /**
   * Builds the cursor mesh on first use only; the triMesh null check makes later calls return at
   * once. Each of the 20 slots has 4 vertices and 12 indices, so the mesh holds 80 vertices and
   * 240 indices behind one material whose index range covers 0 to 240. Every slot starts with zero
   * positions and all-zero indices, so each triangle is degenerate and nothing shows until
   * drawContactPoint fills it. Vertex colour -1 is opaque white as an ARGB int, and the UVs map
   * the corners (0,0),(1,0),(1,1),(0,1) onto the dot texture.
   */
  private fun ensureCursorResources() {
    if (triMesh != null) {
      return
    }
    triMesh = run {
      val bitmap =
          requireNotNull(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dot_cursor)) {
            "BitmapFactory.decodeResource returned null for dot_cursor"
          }
      TriangleMesh(
          4 * maxContactPoints,
          12 * maxContactPoints,
          intArrayOf(0, 4 * 3 * maxContactPoints),
          arrayOf(
              SceneMaterial(
                  SceneTexture(bitmap),
                  AlphaMode.TRANSLUCENT_POST,
                  SceneMaterial.UNLIT_SHADER,
              )
          ),
      )
    }
    for (i in 0 until maxContactPoints) {
      triMesh!!.updateGeometry(
          i * 4,
          floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
          floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f),
          floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f),
          intArrayOf(-1, -1, -1, -1),
      )
      triMesh!!.updatePrimitives(i * 4 * 3, intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0))
    }
    cursorMesh = SceneMesh.fromTriangleMesh(triMesh!!, false)
  }

  /**
   * Matches only local entities with a Controller whose isActive flag is true.
   */
  internal val preBuiltQuery = run { Query.where { has(Controller.id) }.filter { isLocal() and by(Controller.isActiveData).isEqualTo(true) }.build() }

  /**
   * Right-hand button masking treats both a right controller and a right hand as right; any other
   * attachment type, or none, counts as left.
   */
  private fun isRightControllerOrRightHand(controllerEntity: Entity): Boolean {
    val avatar = controllerEntity.tryGetComponent<AvatarAttachment>()
    return avatar != null && (avatar.type == "right_controller" || avatar.type == "right_hand")
  }

  private fun isLeftHand(controllerEntity: Entity): Boolean {
    val avatar = controllerEntity.tryGetComponent<AvatarAttachment>()
    return avatar != null && (avatar.type == "left_hand")
  }

  private fun isRightHand(controllerEntity: Entity): Boolean {
    val avatar = controllerEntity.tryGetComponent<AvatarAttachment>()
    return avatar != null && (avatar.type == "right_hand")
  }

  private fun getHeadPose(): Pose {
    return getScene()!!.getViewerPose()
  }

  /**
   * Writes one square quad, centred on point and lying in the plane perpendicular to normal, into
   * mesh slot pointCount. Corners sit at ±size along two in-plane axes, so the side is 2*size.
   * Calls with pointCount of 20 or more are dropped.
   */
  private fun drawContactPoint(
      pointCount: Int,
      point: Vector3,
      normal: Vector3,
      size: Float,
      color: Color,
  ) {
    if (pointCount >= maxContactPoints) {
      return
    }
    val xAxis =
        if (kotlin.math.abs(normal.y) < 0.9f) {
              normal.cross(Vector3.Up)
            } else {
              normal.cross(Vector3.Right)
            }
            .normalize()
    val yAxis = normal.cross(xAxis).normalize()
    val xAxisScaled = Vector3(xAxis.x * size, xAxis.y * size, xAxis.z * size)
    val yAxisScaled = Vector3(yAxis.x * size, yAxis.y * size, yAxis.z * size)

    val v0 =
        (point - yAxisScaled).let {
          Vector3(it.x - xAxisScaled.x, it.y - xAxisScaled.y, it.z - xAxisScaled.z)
        }
    val v1 =
        (point - yAxisScaled).let {
          Vector3(it.x + xAxisScaled.x, it.y + xAxisScaled.y, it.z + xAxisScaled.z)
        }
    val v2 =
        (point + yAxisScaled).let {
          Vector3(it.x + xAxisScaled.x, it.y + xAxisScaled.y, it.z + xAxisScaled.z)
        }
    val v3 =
        (point + yAxisScaled).let {
          Vector3(it.x - xAxisScaled.x, it.y - xAxisScaled.y, it.z - xAxisScaled.z)
        }

    val i = pointCount * 4
    triMesh!!.updateGeometry(
        i,
        floatArrayOf(v0.x, v0.y, v0.z, v1.x, v1.y, v1.z, v2.x, v2.y, v2.z, v3.x, v3.y, v3.z),
        null,
        null,
        intArrayOf(color.toArgb(), color.toArgb(), color.toArgb(), color.toArgb()),
    )
    val j = pointCount * 4 * 3
    // The first two triangles (i,i+1,i+2) and (i,i+2,i+3) cover the quad, and the last two repeat
    // them with reversed winding, so the quad shows from either side.
    triMesh!!.updatePrimitives(j, intArrayOf(i, i + 1, i + 2, i, i + 2, i + 3, i, i + 2, i + 1, i, i + 3, i + 2))
  }

  /**
   * Skips everything while input is disabled. drawIndex counts the cursor quads filled this frame
   * and is used after the loop to show, trim or hide the cursor.
   */
  override fun execute() {
    if (!active) return

    ensureCursorResources()

    if (inputStateMachine.scene == null) {
      inputStateMachine.scene = getScene()
    }

    var drawIndex = 0

    val controllerEntities = Query.eval(preBuiltQuery)
    for (entity in controllerEntities) {
      val controller = entity.getComponent<Controller>()
      // While locomotion reports its controllers are in use, every controller is skipped, so no
      // input is sent and no cursor is drawn.
      if (locomotionSystem.areControllersInUse()) {
        continue
      }

      val transform = entity.getComponent<Transform>()
      var t = transform.transform
      // Hands may have their rotation replaced by a configured look direction.
      val directionOverride =
          if (isRightHand(entity)) {
            rightHandDirectionOverride
          } else if (isLeftHand(entity)) {
            leftHandDirectionOverride
          } else {
            null
          }
      // This sets the rotation on the pose obtained from the Transform component; only entities
      // attached as left_hand or right_hand can be overridden.
      directionOverride?.let { t.q = Quaternion.lookRotation(it) }

      // The inline math rotates a local point v by quaternion q (q*v*q⁻¹) and adds the
      // translation. With v = (0,0,0) all the rotated terms are zero, so the origin is just the
      // pose translation.
      val rayOrigin = run {
        val lineSegmentOrigin = Vector3(0f)
        val localT = t
        run {
          val lhs = localT.q
          val rhs = localT.t
          val v = lineSegmentOrigin
          val qx = lhs.x
          val qy = lhs.y
          val qz = lhs.z
          val qw = lhs.w
          val vx = rhs.x
          val vy = rhs.y
          val vz = rhs.z
          val vx2 = (qw * v.x + qy * v.z - qz * v.y)
          val vy2 = (qw * v.y + qz * v.x - qx * v.z)
          val vz2 = (qw * v.z + qx * v.y - qy * v.x)
          val w2 = -qx * v.x - qy * v.y - qz * v.z
          Vector3(
              (vx2 * qw - w2 * qx + vy2 * -qz - vz2 * -qy + vx),
              (vy2 * qw + w2 * -qy + vz2 * -qx - vx2 * -qz + vy),
              (vz2 * qw + w2 * -qz + vx2 * -qy - vy2 * -qx + vz),
          )
        }
      }

      lateinit var rayEnd: Vector3
      var laserEnd: Vector3

      val direct = controller.directTouchEnabled && directInputEnabled
      val hitInfoDirect: HitInfo? =
          if (direct) {
            // With an identity rotation this gives translation + (0,0,0.2), so the direct segment
            // reaches 0.2 m along local +z.
            val lineSegmentDirect = Vector3(0f, 0f, 0.2f)
            var localTd = t
            run {
              val lhs = localTd.q
              val rhs = localTd.t
              val v = lineSegmentDirect
              val qx = lhs.x
              val qy = lhs.y
              val qz = lhs.z
              val qw = lhs.w
              val vx = rhs.x
              val vy = rhs.y
              val vz = rhs.z
              val vx2 = (qw * v.x + qy * v.z - qz * v.y)
              val vy2 = (qw * v.y + qz * v.x - qx * v.z)
              val vz2 = (qw * v.z + qx * v.y - qy * v.x)
              val w2 = -qx * v.x - qy * v.y - qz * v.z
              rayEnd =
                  Vector3(
                      (vx2 * qw - w2 * qx + vy2 * -qz - vz2 * -qy + vx),
                      (vy2 * qw + w2 * -qy + vz2 * -qx - vx2 * -qz + vy),
                      (vz2 * qw + w2 * -qz + vx2 * -qy - vy2 * -qx + vz),
                  )
            }
            getScene()?.lineSegmentIntersect(rayOrigin, rayEnd)
          } else {
            null
          }
      val hitDirect = hitInfoDirect
      if (hitDirect != null) {
        val hitDistance = hitDirect.distance
        // rayEnd is always set here, because a direct hit can only come from the branch above that
        // assigns it.
        val rayDirection = (rayEnd - rayOrigin).normalize()
        val laserEndPoint = Vector3(
          rayDirection.x * hitDistance,
          rayDirection.y * hitDistance,
          rayDirection.z * hitDistance
        )
        laserEnd = Vector3(rayOrigin.x + laserEndPoint.x, rayOrigin.y + laserEndPoint.y, rayOrigin.z + laserEndPoint.z)
        val buttonState: Int
        if (isRightControllerOrRightHand(entity)) {
          buttonState = touchButtons and ButtonBits.RightButtonMask
        } else {
          buttonState = touchButtons and ButtonBits.LeftButtonMask
        }
        // Touch buttons only count while the hit is closer than 0.1m.
        var deduplicatedButtonState = if (hitDistance < 0.1f) buttonState else 0
        // The previous state is stored on the Controller component, and setComponent writes it
        // back so next frame's XOR yields only the edges.
        val changedButtons = deduplicatedButtonState xor controller.directTouchButtonState
        controller.directTouchButtonState = deduplicatedButtonState
        entity.setComponent(controller)

        if (controller.laserEnabled) {
          getScene()
              ?.drawDebugLine(
                  rayOrigin,
                  laserEnd,
                  Color.valueOf(if (deduplicatedButtonState != 0) Color.GREEN else Color.RED),
                  0,
              )
        }
        getScene()?.onInput(hitDirect, entity, changedButtons, deduplicatedButtonState)
      } else {
        // Pointer path: raw button state and edges come straight from the Controller component,
        // not from touchButtons.
        val buttonState = controller.buttonState
        val changedButtons = controller.changedButtons
        val lineSegment = Vector3(0f, 0f, maxPointerDistance)
        var localT = t
        run {
          val lhs = localT.q
          val rhs = localT.t
          val v = lineSegment
          val qx = lhs.x
          val qy = lhs.y
          val qz = lhs.z
          val qw = lhs.w
          val vx = rhs.x
          val vy = rhs.y
          val vz = rhs.z
          val vx2 = (qw * v.x + qy * v.z - qz * v.y)
          val vy2 = (qw * v.y + qz * v.x - qx * v.z)
          val vz2 = (qw * v.z + qx * v.y - qy * v.x)
          val w2 = -qx * v.x - qy * v.y - qz * v.z
          rayEnd =
              Vector3(
                  (vx2 * qw - w2 * qx + vy2 * -qz - vz2 * -qy + vx),
                  (vy2 * qw + w2 * -qy + vz2 * -qx - vx2 * -qz + vy),
                  (vz2 * qw + w2 * -qz + vx2 * -qy - vy2 * -qx + vz),
              )
        }

        val hit = getScene()?.lineSegmentIntersect(rayOrigin, rayEnd)
        val rayDirection = (rayEnd - rayOrigin).normalize()
        // The drawn laser is at most 0.25 m long, even when the hit or the full ray reaches
        // further.
        val hitDistance = minOf(hit?.distance ?: maxPointerDistance, 0.25f)
        laserEnd = Vector3(
            rayOrigin.x + rayDirection.x * hitDistance,
            rayOrigin.y + rayDirection.y * hitDistance,
            rayOrigin.z + rayDirection.z * hitDistance
        )
        if (controller.laserEnabled) {
          getScene()
              ?.drawDebugLine(
                  rayOrigin,
                  laserEnd,
                  Color.valueOf(1.0f, 1.0f, 1.0f, 0.5f),
                  Color.valueOf(1.0f, 1.0f, 1.0f, 0.0f),
                  0,
              )
        }
        if (hit != null) {
          val page = hit.normal
          val offsetOrigin: Vector3
          // A positive dot product means the normal faces away from the ray, so the cursor is
          // pushed 1 cm against the normal. Either way it sits 1 cm off the surface on the side
          // the ray comes from.
          if (page.x * rayDirection.x + page.y * rayDirection.y + page.z * rayDirection.z > 0) {
            val point = hit.point
            val normal = hit.normal
            val offset = Vector3(normal.x * 0.01f, normal.y * 0.01f, normal.z * 0.01f)
            offsetOrigin =
                Vector3(point.x - offset.x, point.y - offset.y, point.z - offset.z)
          } else {
            val point = hit.point
            val normal = hit.normal
            val offset = Vector3(normal.x * 0.01f, normal.y * 0.01f, normal.z * 0.01f)
            offsetOrigin =
                Vector3(point.x + offset.x, point.y + offset.y, point.z + offset.z)
          }

          val isTouching = (selectButtons and buttonState) != 0

          // Worked size: a hit 2 m from the head gives (0.00032 + 2 * 0.0112) * 0.75 = 0.01704,
          // and 0.01704 / 1.2 = 0.0142 while a select button is held.
          val distanceScale = getHeadPose().t.distanceTo(hit.point)
          val contactPointSizeW = (cursorScale + distanceScale * cursorDepthScale) *
              (if (isTouching) cursorActuatedRatio else 1f) *
              cursorScaleMultiplier

          drawContactPoint(
              drawIndex,
              offsetOrigin,
              hit.normal,
              contactPointSizeW,
              Color.valueOf(1f, 1f, 1f, if (isTouching) 1f else 0.5f),
          )
          drawIndex++

          val handled = getScene()?.onInput(hit, entity, changedButtons, buttonState)
          // Tells locomotion whether the scene handled this controller's pointer input; a null
          // scene counts as not handled.
          locomotionSystem.setControllerInputResult(entity, handled == true)
        } else {
          getScene()?.onNoIntersectionInput(entity, changedButtons, buttonState)
        }
        // Runs on every pointer-path frame, hit or miss, but never on a direct-touch frame.
        inputStateMachine.updateState(hit, entity, buttonState, changedButtons, selectButtons)
      }
      controller.recycle()
      transform.recycle()
    }

    // The cursor object is created after the loop, once the mesh exists, and needs a non-null
    // scene. Frustum culling is turned off so the quads, which move across the scene every frame,
    // are not culled.
    if (cursor == null) {
      cursor = SceneObject(getScene()!!, cursorMesh!!, "cursor", null)
      cursor!!.shouldFrustumCull(false)
    }

    if (drawIndex > 0) {
      // hide any extra contact points left from previous frames
      for (i in drawIndex until lastContactPoints) {
        triMesh!!.updatePrimitives(
            i * 4 * 3,
            intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
        )
      }
      cursorMesh!!.updateWithTriangleMesh(triMesh!!, false)
      cursor!!.setIsVisible(true)
      lastContactPoints = drawIndex
    } else {
      cursor!!.setIsVisible(false)
    }
  }

  fun enableInput(enabled: Boolean) {
    active = enabled
    if (!enabled) {
      // execute returns early while inactive and would never hide the cursor, so it is hidden
      // here.
      cursor?.setIsVisible(false)
    }
  }

  fun enableDirectInput(enabled: Boolean) {
    directInputEnabled = enabled
  }

  /**
   * Passing null brings back the tracked hand rotation.
   */
  fun setLeftHandDirectionOverride(lookDirection: Vector3?) {
    leftHandDirectionOverride = lookDirection
  }

  fun setRightHandDirectionOverride(lookDirection: Vector3?) {
    rightHandDirectionOverride = lookDirection
  }

  /**
   * Releases the mesh, scene object and scene mesh; each call is skipped if that resource was
   * never created.
   */
  override fun destroy() {
    super.destroy()

    triMesh?.destroy()
    cursor?.destroy()
    cursorMesh?.destroy()
  }
}
