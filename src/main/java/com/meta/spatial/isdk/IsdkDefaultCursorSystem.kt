/*
 * Draws per-frame laser and cursor visuals for pointer events reported by the IsdkSystem. An
 * observer registered at construction queues events between frames. Each execute() then drains
 * that queue and merges every event with the previous frame's state for the same source entity:
 * selection, hand-device flag and laser alpha. A second pass over the merged map borrows objects
 * from three lazily built scene-object pools (laser boxes, morph cursor quads, unified morph
 * cursor quads) and sets their pose, scale and shader attributes. Every mesh and pool created
 * along the way queues a cleanup closure, and destroy() runs them all.
 */
package com.meta.spatial.isdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.BlendMode
import com.meta.spatial.runtime.DepthWrite
import com.meta.spatial.runtime.HitInfo
import com.meta.spatial.runtime.PointerEvent
import com.meta.spatial.runtime.PointerEventType
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMaterialAttribute
import com.meta.spatial.runtime.SceneMaterialDataType
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SortOrder
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Transform
import kotlin.math.pow

/**
 * Provide default IsdkDefaultCursor presentation.
 */
class IsdkDefaultCursorSystem(val ctx: Context, val isdkSystem: IsdkSystem) : SystemBase() {
  /**
   * Milliseconds of the previous execute(). It is updated even on inactive frames, so the first
   * active frame after a pause does not see the whole paused interval as its time step.
   */
  private var lastTime = System.currentTimeMillis()
  /**
   * Filled by the observer between frames, then consumed and cleared by execute().
   */
  private val eventQueue: MutableList<PointerEvent> = mutableListOf()
  private lateinit var cursorPool: IsdkSceneObjectPool
  private lateinit var laserPool: IsdkSceneObjectPool
  private lateinit var unifiedMorphCursorPool: IsdkSceneObjectPool
  /**
   * Grows by one closure per pool and one per mesh a pool factory creates. It is drained only by
   * destroy().
   */
  private val onDestroyWork: MutableList<() -> Unit> = mutableListOf()

  /** Stores per-entity pointer event state from this frame */
  private val entityHitInfoMap: MutableMap<Entity, EntityHitInfo> = mutableMapOf()

  /**
   * Events whose hit distance is Float.MAX_VALUE are never queued, so they never create or refresh
   * an entity's entry.
   */
  private val handlePointerEvent: (PointerEvent) -> Unit = { event: PointerEvent ->
    if (event.hitInfo.distance != Float.MAX_VALUE) {
      eventQueue.add(event)
    }
  }

  /**
   * Registered in the constructor, so events arriving before the first execute() are already
   * queued.
   */
  init {
    isdkSystem.registerObserver(handlePointerEvent)
  }

  /**
   * Decoded eagerly while the object is being constructed. requireNotNull throws
   * IllegalArgumentException if the drawable cannot be found or decoded, so construction fails.
   */
  private val cursorBitmap: Bitmap =
      requireNotNull(
          BitmapFactory.decodeResource(
              ctx.resources,
              ctx.resources.getIdentifier("dot_cursor", "drawable", ctx.packageName))) {
            "BitmapFactory.decodeResource returned null for dot_cursor"
          }

  /**
   * Builds the pool on first call and reuses it afterwards. One material is shared by every quad
   * the pool creates, and each quad queues its own destroy.
   */
  private fun getUnifiedMorphCursorPool(): IsdkSceneObjectPool {
    if (!::unifiedMorphCursorPool.isInitialized) {
      val morphCursorMaterial =
          SceneMaterial.custom(
              "data/shaders/isdk/cursor_unified_morph",
              arrayOf(
                  SceneMaterialAttribute("u_baseColorFactor", SceneMaterialDataType.Vector4),
                  SceneMaterialAttribute("u_modmapFactorAlphaCutOff", SceneMaterialDataType.Vector4),
              ))
      // Translucent sorting and blending with depth writes off, so overlapping translucent cursors
      // do not hide each other through the depth buffer.
      morphCursorMaterial.setSortOrder(SortOrder.TRANSLUCENT)
      morphCursorMaterial.setBlendMode(BlendMode.TRANSLUCENT)
      morphCursorMaterial.setDepthWrite(DepthWrite.DISABLE)
      morphCursorMaterial.setAttribute("u_baseColorFactor", Vector4(1f, 1f, 1f, 1f))
      morphCursorMaterial.setAttribute("u_modmapFactorAlphaCutOff", Vector4(1f, 1f, 1f, 1f))

      // Called by the pool whenever it needs a new object. The unit 1×1 quad is sized later
      // through setScale.
      var unitCursorQuad: () -> SceneMesh = {
        SceneMesh.singleSidedQuad(1f, 1f, morphCursorMaterial).also { quadMesh ->
          onDestroyWork.add { quadMesh.destroy() }
        }
      }

      unifiedMorphCursorPool =
          IsdkSceneObjectPool(getScene(), unitCursorQuad, "IsdkCursorUnifiedMorph").also { pool ->
            onDestroyWork.add { pool.destroy() }
          }
    }
    return unifiedMorphCursorPool
  }

  /**
   * Same lazy pattern as the unified pool but with the cursor_morph shader. Its quads also share a
   * single material.
   */
  private fun getCursorPool(): IsdkSceneObjectPool {
    if (!::cursorPool.isInitialized) {
      val morphCursorMaterial =
          SceneMaterial.custom(
              "data/shaders/isdk/cursor_morph",
              arrayOf(
                  SceneMaterialAttribute("u_baseColorFactor", SceneMaterialDataType.Vector4),
                  SceneMaterialAttribute("u_modmapFactorAlphaCutOff", SceneMaterialDataType.Vector4),
              ))
      morphCursorMaterial.setSortOrder(SortOrder.TRANSLUCENT)
      morphCursorMaterial.setBlendMode(BlendMode.TRANSLUCENT)
      morphCursorMaterial.setDepthWrite(DepthWrite.DISABLE)
      morphCursorMaterial.setAttribute("u_baseColorFactor", Vector4(1f, 1f, 1f, 1f))
      morphCursorMaterial.setAttribute("u_modmapFactorAlphaCutOff", Vector4(1f, 1f, 1f, 1f))

      var unitCursorQuad: () -> SceneMesh = {
        SceneMesh.singleSidedQuad(1f, 1f, morphCursorMaterial).also { quadMesh ->
          onDestroyWork.add { quadMesh.destroy() }
        }
      }

      cursorPool =
          IsdkSceneObjectPool(getScene(), unitCursorQuad, "IsdkCursor").also { pool ->
            onDestroyWork.add { pool.destroy() }
          }
    }
    return cursorPool
  }

  /**
   * Unlike the cursor pools, each laser box gets its own material created inside the factory. The
   * box spans -1..1 in x and y and 0..1 in z, so a z scale equals the laser length from its start.
   * An x/y scale of 0.0005 gives a beam 0.001 wide.
   */
  private fun getLaserPool(): IsdkSceneObjectPool {
    if (!::laserPool.isInitialized) {
      var unitLaserBox: () -> SceneMesh = {
        val minBound = Vector3(-1f, -1f, 0.0f)
        val maxBound = Vector3(1f, 1f, 1.0f)

        val laserMaterial =
            SceneMaterial.custom(
                "data/shaders/isdk/pointerlaser",
                arrayOf(SceneMaterialAttribute("albedoFactor", SceneMaterialDataType.Vector4)))
        laserMaterial.setSortOrder(SortOrder.TRANSLUCENT)
        laserMaterial.setBlendMode(BlendMode.TRANSLUCENT)
        laserMaterial.setDepthWrite(DepthWrite.DISABLE)
        SceneMesh.box(minBound, maxBound, laserMaterial).also { boxMesh ->
          onDestroyWork.add { boxMesh.destroy() }
        }
      }

      laserPool =
          IsdkSceneObjectPool(getScene(), unitLaserBox, "IsdkLaser").also { pool ->
            onDestroyWork.add { pool.destroy() }
          }
    }
    return laserPool
  }

  /**
   * Returns if the input controller entity is a hand device. Note that this method does a
   * non-trivial component read which should be minimized. Avoid using this method unless behavior
   * depends on the result.
   */
  private fun isHandDevice(controllerEntity: Entity): Boolean {
    // True only when the AvatarAttachment type is "left_hand" or "right_hand". A missing component
    // yields null and therefore false.
    val comp = controllerEntity.tryGetComponent<AvatarAttachment>()

    return comp?.type == "left_hand" || comp?.type == "right_hand"
  }

  /**
   * Draws at most maxContactPoints (4) per frame from this pool, and further requests are silently
   * dropped. The rotation turns the quad's -Forward onto the surface normal. The attributes are
   * packed into fixed shader slots: radius, blur, alpha and selection in the first vector;
   * actuation, inner alpha and hover colour in the second.
   */
  private fun drawUnifiedMorphCursor(
      point: Vector3,
      normal: Vector3,
      cursorScale: Float,
      attrs: UnifiedMorphCursorAttributes,
  ) {
    val shaderCursorPool = getUnifiedMorphCursorPool()
    if (shaderCursorPool.borrowedCount >= maxContactPoints) {
      return
    }
    val so = shaderCursorPool.borrow()
    so.setPosition(point)
    so.setRotationQuat(Quaternion.fromTwoVectors(-Vector3.Forward, normal))
    so.setScale(Vector3(cursorScale, cursorScale, 1f))
    val baseColor =
        Vector4(
            attrs.radius,
            attrs.blurStrength,
            attrs.finalAlpha,
            attrs.selectionStrength,
        )
    val modmapFactor =
        Vector4(attrs.actuationStrength, attrs.innerAlpha, attrs.hoverColor, 0f)
    val material = so.getMaterials()!!.first()
    material.setAttribute("u_baseColorFactor", baseColor)
    material.setAttribute("u_modmapFactorAlphaCutOff", modmapFactor)
  }

  /**
   * Same per-frame cap and orientation as the unified cursor. Selection goes in y and alpha in z
   * of the first vector, and ring progress goes in x of the second.
   */
  private fun drawMorphCursor(
      point: Vector3,
      normal: Vector3,
      cursorScale: Float,
      attrs: MorphCursorAttributes,
  ) {
    val shaderCursorPool = getCursorPool()
    if (shaderCursorPool.borrowedCount >= maxContactPoints) {
      return
    }
    val so = shaderCursorPool.borrow()
    so.setPosition(point)
    so.setRotationQuat(Quaternion.fromTwoVectors(-Vector3.Forward, normal))
    so.setScale(Vector3(cursorScale, cursorScale, 1f))
    val interactionColor = Vector4(0f, attrs.selectionStrength, attrs.finalAlpha, 0f)
    val durationColor = Vector4(attrs.ringAnimationPercent, 0f, 0f, 0f)
    val material = so.getMaterials()!!.first()
    material.setAttribute("u_baseColorFactor", interactionColor)
    material.setAttribute("u_modmapFactorAlphaCutOff", durationColor)
  }

  /**
   * The box is scaled by width in x and y and by length along z from the pointer pose. The fade
   * alpha travels in the w component of albedoFactor.
   */
  private fun drawLaser(
      pointerPose: Pose,
      pointerLength: Float,
      pointerWidth: Float,
      albedoFactor: Vector4,
  ) {
    if (getLaserPool().borrowedCount >= maxContactPoints) {
      return
    }
    val so = getLaserPool().borrow()
    so.setPosition(pointerPose.t.x, pointerPose.t.y, pointerPose.t.z)
    so.setRotationQuat(pointerPose.q)
    so.setScale(Vector3(pointerWidth, pointerWidth, pointerLength))
    so.getMaterials()!!.first().setAttribute("albedoFactor", albedoFactor)
  }

  private fun getHeadPose(): Pose {
    return getScene().getViewerPose()
  }

  /**
   * Time step in seconds. For example, 250 ms since the last call gives 0.25, which is capped to
   * 0.1 so a stalled frame cannot finish a laser fade in one step.
   */
  override fun execute() {
    val now = System.currentTimeMillis()
    val delta = (now - lastTime) * 0.001f
    val cappedDelta = delta.coerceAtMost(0.1f)
    lastTime = now

    if (!active) return

    // The pools are reset before any borrowing this frame. The getters also create the pools on
    // the first active frame.
    getCursorPool().reset()
    getUnifiedMorphCursorPool().reset()
    getLaserPool().reset()

    // Snapshot and clear entityHitInfoMap so that new results don't overwrite old ones.
    val oldEntityHitInfoMap = entityHitInfoMap.toMap()
    // The old snapshot supplies last frame's state. An entity with no event this frame drops out
    // of the map and is not drawn, and if it reappears later its state starts fresh.
    entityHitInfoMap.clear()

    for (event in eventQueue) {
      // Events with pointer type bit 0x10000 set get no cursor or laser
      if ((event.pointerType and 0x10000) == 0) {
        // Events with pointer type bit 0x10000 set get no cursor or laser. Selection is sticky:
        // Select sets it, Unselect clears it, and any other event keeps last frame's value. So
        // Select followed by hover events stays selecting until an Unselect arrives.
        val oldHitInfo = oldEntityHitInfoMap[event.source]
        val isSelecting = (event.type == PointerEventType.Select.id) ||
            ((event.type != PointerEventType.Unselect.id) && (oldHitInfo?.isSelecting ?: false))

        val transform = event.source.getComponent<Transform>().transform
        // The cached flag avoids the component read. isHandDevice is called only when the entity
        // had no entry last frame.
        val controllerEntityIsHandDevice = oldHitInfo?.isHandDevice ?: isHandDevice(event.source)

        val laserConfig =
            if (controllerEntityIsHandDevice) laserConfigHand else laserConfigDefault

        // The behaviour picks the visual. Contact interaction shows the unified cursor and no
        // laser, far-field shows the laser (subject to hysteresis) and no unified cursor, and
        // anything else shows neither.
        val useCase = isdkSystem.getInteractionEventSourceBehavior(event)
        val (targetUnifiedCursorAlpha, targetLaserAlpha) =
            when (useCase) {
              InteractionEventSourceBehavior.COLLIDER_HOVER_CONTACT_ACTUATE ->
                  1f to 0f
              InteractionEventSourceBehavior.FAR_FIELD_HOVER_SIGNAL_ACTUATE -> {
                val cursorDist =
                    transform.t.distanceTo(event.hitInfo.point) - laserConfig.surfaceOffset
                // Hysteresis on distance minus surfaceOffset. For a hand 0.22 m from the hit,
                // cursorDist is 0.17: if hidden last frame it stays hidden (≤ 0.2), and if shown
                // it stays shown (> 0.15). With the default config, where both lengths are 0, it
                // hides only at cursorDist ≤ 0.
                val shouldHideLaser =
                    (if ((oldHitInfo?.isLaserHidden ?: false))
                        (cursorDist <= laserConfig.nearToFarFadeLength)
                    else (cursorDist <= laserConfig.farToNearFadeLength))
                0f to (if (shouldHideLaser) 0f else 1f)
              }
              else -> 0f to 0f
            }

        // A new entity starts at its target alpha with no fade. Existing ones move linearly by
        // cappedDelta/fadeTime, for example 0.016/0.15 ≈ 0.107 per frame, which is about 10 frames
        // for a full fade.
        var laserAlpha = oldHitInfo?.laserAlpha ?: (if (targetLaserAlpha == 0f) 0f else 1f)
        if (targetLaserAlpha == 0f && laserAlpha > 0f) laserAlpha -= cappedDelta / laserConfigFadeTime
        else if (targetLaserAlpha != 0f && laserAlpha < 1f) laserAlpha += cappedDelta / laserConfigFadeTime
        laserAlpha = laserAlpha.coerceIn(0f, 1f)

        // isLaserHidden records this frame's target, which the next frame uses to pick the
        // hysteresis threshold.
        entityHitInfoMap[event.source] =
            EntityHitInfo(
                hitInfo = event.hitInfo,
                isSelecting = isSelecting,
                isLaserHidden = targetLaserAlpha == 0f,
                isHandDevice = controllerEntityIsHandDevice,
                laserAlpha = laserAlpha,
                unifiedCursorAlpha = targetUnifiedCursorAlpha,
                sourceOrigin = transform)
      }
    }

    eventQueue.clear()

    for ((node, hitInfo) in entityHitInfoMap) {
      // This flag gates all drawing for the entity, cursors included. Entities without a
      // Controller, or with lasers off, draw nothing. The component is recycled after the flag is
      // read.
      val laserEnabled =
          if (node.hasComponent<Controller>()) {
            val controller = node.getComponent<Controller>()
            controller.laserEnabled.also { controller.recycle() }
          } else {
            false
          }

      if (!laserEnabled) {
        continue
      }

      // calc new laser from new hit
      val handInfo = hitInfo.hitInfo
      // Uses the entity's current Transform rather than the sourceOrigin stored in the entry.
      val handPose = node.getComponent<Transform>()
      val nodePos = handPose.transform.t
      val collisionPos = handInfo.point

      val collisionFromOrigin =
          Vector3(
              collisionPos.x - nodePos.x,
              collisionPos.y - nodePos.y,
              collisionPos.z - nodePos.z,
          )
      val dist = collisionFromOrigin.length()
      // A zero distance would divide by zero in the normalisation below.
      if (dist <= 0) {
        continue
      }

      val dir =
          Vector3(
              collisionFromOrigin.x / dist,
              collisionFromOrigin.y / dist,
              collisionFromOrigin.z / dist,
          )

      // calc new laser from new hit
      val laserConfig = if (hitInfo.isHandDevice) laserConfigHand else laserConfigDefault
      val originOffSet = laserConfig.originOffset
      // The start point is pushed along the direction to the hit, while the beam's rotation comes
      // from the entity's own orientation.
      val originOffset = Vector3(dir.x * originOffSet, dir.y * originOffSet, dir.z * originOffSet)

      val pointerPose = Pose(nodePos + originOffset, handPose.transform.q)
      // For a hand 1.0 m from the hit: 1.0 − 0.1 − 0.05 = 0.85, which is capped to 0.25.
      val pointerLength =
          (dist - laserConfig.originOffset - laserConfig.surfaceOffset).coerceAtMost(
              laserConfigMaxLength)

      val isSelecting = hitInfo.isSelecting
      val distToHead = getHeadPose().t.distanceTo(handInfo.point)

      // The morph cursor is drawn only together with the laser and shares its fade alpha.
      if (hitInfo.laserAlpha > 0f) {
        val laserColor: Vector3 =
            if (isSelecting) {
              laserConfigColorActuated
            } else {
              laserConfigColorNormal
            }

        // Draw laser elements

        drawLaser(
            pointerPose,
            pointerLength,
            laserConfigWidth,
            Vector4(laserColor.x, laserColor.y, laserColor.z, hitInfo.laserAlpha))

        // Grows with distance to the head. At 2 m and not selecting: (0.00032 + 2 × 0.0112) × 1.1
        // ≈ 0.025.
        val cursorScale =
            (if (isSelecting) cursorConfigActuatedRatio else 1f) *
                (cursorConfigScale + distToHead * cursorConfigDepthScale) *
                cursorConfigScaleMultiplier
        val cursorPosition =
            handInfo.point + handInfo.normal * cursorConfigZOffset.toFloat()

        val cursorMorphAttributes =
            MorphCursorAttributes(
                finalAlpha = hitInfo.laserAlpha,
                selectionStrength = 0f,
                ringAnimationPercent = 0f)
        // While selecting, the cursor is fully opaque even partway through a laser fade.
        if (isSelecting) {
          cursorMorphAttributes.finalAlpha = 1f
          cursorMorphAttributes.selectionStrength = 1f
        }

        drawMorphCursor(cursorPosition, handInfo.normal, cursorScale, cursorMorphAttributes)
      }
      // Draw cursor elements
      if (hitInfo.unifiedCursorAlpha > 0f) {
        // Distance from the source to the hit minus 5 mm, then reduced by 0.04 and clamped to
        // 0..15. At 0.095 m, distanceToCollider is 0.09, pinch is 0.05 and pinchAmount is 0.5,
        // which is fed to lerp between scales 1 and 3.
        val distanceToCollider = (nodePos - handInfo.point).length() - 0.005f
        val colliderRadius = -0.04f
        val colliderUnitPinch = 0.1f
        val pinch = (distanceToCollider + colliderRadius).coerceIn(0f, colliderUnitPinch * 150f)
        val pinchAmount = pinch / colliderUnitPinch
        val cursorScale =
            (if (isSelecting) 1f else MathUtils.lerp(1f, 3f, pinchAmount)) * unifiedCursorConfigScale

        val shaderCursorAttributes =
            UnifiedMorphCursorAttributes(
                radius = unifiedCursorConfigRadiusLeastPinch,
                finalAlpha = hitInfo.unifiedCursorAlpha,
                innerAlpha = 1f,
                blurStrength = 0f,
                selectionStrength = 0f,
                actuationStrength = 0f,
                hoverColor = 0.5f)
        if (isSelecting) {
          shaderCursorAttributes.radius = unifiedCursorConfigRadiusMostPinch
          shaderCursorAttributes.finalAlpha = 1.0f
          shaderCursorAttributes.selectionStrength = 0f
          shaderCursorAttributes.blurStrength = 0f
        } else {
          shaderCursorAttributes.radius = unifiedCursorConfigRadiusLeastPinch
          // Hover alpha falls with the square of pinch. pinch 0 gives 1/0.2025 × 1.125 ≈ 5.6,
          // pinch 0.05 gives ≈ 1.25, and pinch 0.2 gives ≈ 0.19, so values above 1 occur close to
          // the surface.
          shaderCursorAttributes.finalAlpha =
              1f / (10.0 * (pinch + .045)).pow(2).toFloat() * 0.9f *
                  unifiedCursorConfigHoverStrength
          shaderCursorAttributes.innerAlpha = 1f
          shaderCursorAttributes.blurStrength = 0.9f
        }

        // Lifted only a tenth of cursorConfigZOffset (0.001 m) off the surface, compared with 0.01
        // m for the morph cursor.
        val colliderPosition =
            handInfo.point + (handInfo.normal * cursorConfigZOffset.toFloat()) * 0.1f
        drawUnifiedMorphCursor(
            colliderPosition, handInfo.normal, cursorScale, shaderCursorAttributes)
      }
    }
  }

  /** Enables or disables cursor and laser drawing; disabling also clears the drawn objects */
  fun enableInput(enabled: Boolean) {
    // The isInitialized checks skip pools not yet built, which would otherwise throw
    // UninitializedPropertyAccessException.
    active = enabled
    if (!active) {
      if (::cursorPool.isInitialized) {
        cursorPool.reset()
      }
      if (::laserPool.isInitialized) {
        laserPool.reset()
      }
      if (::unifiedMorphCursorPool.isInitialized) {
        unifiedMorphCursorPool.reset()
      }
    }
  }

  /**
   * Runs the queued cleanups in insertion order. A pool's destroy is queued when the pool is
   * built, before the meshes it later creates.
   */
  override fun destroy() {
    super.destroy()
    for (work in onDestroyWork) {
      work()
    }
  }

  /**
   * Changed only through enableInput. execute() returns early while it is false.
   */
  var active = true
    private set

  // Hand cursor
  private val maxContactPoints = 4
  /**
   * Morph cursor base scale, plus cursorConfigDepthScale per metre between the head and the hit
   * point.
   */
  var cursorConfigScale = 0.00032f
  var cursorConfigDepthScale = .0112f
  var cursorConfigActuatedRatio = 1.0f
  /**
   * Metres along the surface normal that the morph cursor is lifted off the hit point.
   */
  var cursorConfigZOffset = 0.010f
  var cursorConfigScaleMultiplier = 1.1f
  var unifiedCursorConfigRadiusLeastPinch = 0.240f
  var unifiedCursorConfigRadiusMostPinch = 0.200f
  private val unifiedCursorConfigHoverStrength = 1.25f
  var unifiedCursorConfigScale = 0.0165f
  var laserConfigColorNormal = Vector3(1f, 1f, 1f)
  var laserConfigColorActuated = Vector3(0f, 0.12f, .47f)
  var laserConfigWidth = 0.0005f
  /**
   * Seconds for laserAlpha to travel the full range between 0 and 1.
   */
  var laserConfigFadeTime = 0.15f

  /**
   * Upper bound in metres on drawn laser length, applied after both offsets are subtracted.
   */
  val laserConfigMaxLength = 0.25f

  // Hand specific configurations
  var laserConfigHand: PerDeviceLaserConfig =
      // The laser starts originOffset from the entity position towards the hit point and stops
      // surfaceOffset short of the hit point.
      PerDeviceLaserConfig(
          surfaceOffset = 0.05f,
          originOffset = 0.1f,
          farToNearFadeLength = 0.15f,
          nearToFarFadeLength = 0.2f)

  // Configuration for devices other than hands
  var laserConfigDefault: PerDeviceLaserConfig =
      PerDeviceLaserConfig(
          surfaceOffset = 0.05f,
          originOffset = 0.0f,
          farToNearFadeLength = 0.0f,
          nearToFarFadeLength = 0.0f)

  /**
   * One entry per source entity, rebuilt every frame from the event and the previous frame's
   * entry.
   */
  private data class EntityHitInfo(
      val hitInfo: HitInfo,
      val isSelecting: Boolean,
      val isLaserHidden: Boolean,
      val isHandDevice: Boolean,
      val laserAlpha: Float,
      val unifiedCursorAlpha: Float,
      val sourceOrigin: Pose,
  )

  /**
   * Mutable so the selecting branch can override fields before drawing.
   */
  private data class MorphCursorAttributes(
      var finalAlpha: Float,
      var selectionStrength: Float,
      var ringAnimationPercent: Float,
  )

  /**
   * The fade lengths act as hysteresis thresholds compared against the distance to the hit minus
   * surfaceOffset.
   */
  data class PerDeviceLaserConfig(
      val surfaceOffset: Float,
      val originOffset: Float,
      val farToNearFadeLength: Float,
      val nearToFarFadeLength: Float,
  )

  /**
   * The hover and selecting branches overwrite several fields after construction.
   */
  private data class UnifiedMorphCursorAttributes(
      var radius: Float,
      var finalAlpha: Float,
      var innerAlpha: Float,
      var blurStrength: Float,
      var selectionStrength: Float,
      var actuationStrength: Float,
      var hoverColor: Float,
  )
}
