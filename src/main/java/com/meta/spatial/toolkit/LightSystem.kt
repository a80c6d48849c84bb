/*
 * Mirrors each entity's Light component, positioned by its Transform, into a runtime SceneLight,
 * and keeps each created light in a map with the world pose and direction last sent to it. Each
 * execute pass runs four steps in order. Light or Visible changes go through reconcile, which
 * creates, enables, disables or fully updates the light. Transform changes push a new pose to
 * active tracked lights. All other tracked lights are updated only if their world pose or
 * direction moved. A per-pass set lets each entity be handled by at most one step, and lights are
 * destroyed when their entity is deleted or the system is destroyed.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.SceneLight
import com.meta.spatial.runtime.SceneLightType

class LightSystem : SystemBase() {
  /**
   * Entities that own a SceneLight; entries are added only by createLight and removed by delete or
   * destroy.
   */
  private val tracked_ = HashMap<Entity, TrackedLight>()
  /**
   * Entities handled in the current pass; it is cleared first so earlier steps take precedence
   * over later ones.
   */
  private val processedEntities_ = HashSet<Entity>()

  /**
   * lastPose and lastDirection hold what was last sent, so unchanged lights can be skipped;
   * enabled mirrors the SceneLight so setEnabled is called only on transitions.
   */
  private data class TrackedLight(
      val sceneLight: SceneLight,
      var lastPose: Pose,
      var lastDirection: Vector3,
      var enabled: Boolean,
  )

  override fun execute() {

    processedEntities_.clear()

    // 1. Light component added or changed: create the SceneLight or fully update it.
    Query.where { changed(Light.id) and has(Transform.id) }.eval().forEach { entity ->
      if (processedEntities_.add(entity)) {
        reconcile(entity)
      }
    }

    // 2. Visible toggled while Light is present. Needs reconcile so we learn
    //    whether CREATE or ENABLE/DISABLE is correct.
    Query.where { changed(Visible.id) and has(Light.id, Transform.id) }.eval().forEach { entity ->
      if (processedEntities_.add(entity)) {
        reconcile(entity)
      }
    }

    // 3. Transform changed on an entity that has Light: push the new world pose to
    //    tracked lights that are active.
    Query.where { changed(Transform.id) and has(Light.id) }.eval().forEach { entity ->
      if (processedEntities_.add(entity)) {
        // No SceneLight exists for this entity, so there is nothing to move, but it still counts
        // as processed this pass.
        val existing = tracked_[entity] ?: return@forEach
        val light = entity.getComponent<Light>()
        if (isActive(entity, light)) {
          applyLight(existing, entity, light)
        }
        light.recycle()
        // Inactive lights are left untouched.
      }
    }

    // 4. Remaining tracked lights: update them only if their world pose or direction
    //    changed since the last update.
    tracked_.forEach { (entity, existing) ->
      if (processedEntities_.contains(entity)) return@forEach
      // A tracked entity may no longer hold a Light; the hasKey check skips reading it then and
      // leaves its SceneLight as it is.
      val tm = requireNotNull(EntityContext.getComponentManager())
      val lightTypeId = tm.typeID(Light::class)
      if (entity.dataModel.hasKey(entity.id, lightTypeId)) {
        val light = entity.getComponent<Light>()
        if (isActive(entity, light)) {
          maybeUpdateWorldPose(existing, entity, light)
        }
        light.recycle()
      }
    }
  }

  /**
   * No tracked light creates one, disabled if inactive; active enables if needed, then pushes
   * everything; inactive but enabled only disables, without pushing properties; inactive and
   * already disabled does nothing.
   */
  private fun reconcile(entity: Entity) {
    val light = entity.getComponent<Light>()
    val active = isActive(entity, light)
    val existing = tracked_[entity]
    when {
      existing == null -> createLight(entity, light, active)
      active -> {
        if (!existing.enabled) {
          existing.sceneLight.setEnabled(true)
          existing.enabled = true
        }
        applyLight(existing, entity, light)
      }
      existing.enabled -> {
        existing.sceneLight.setEnabled(false)
        existing.enabled = false
      }
    }
    light.recycle()
  }

  /** A light is active only when it is both enabled and visible. */
  private fun isActive(entity: Entity, light: Light): Boolean =
      light.enabled && isVisible(entity)

  /**
   * An entity without a Visible component counts as visible, because the failed read yields null
   * and the elvis returns true.
   */
  private fun isVisible(entity: Entity): Boolean {
    val tm = requireNotNull(EntityContext.getComponentManager())
    val visibleTypeId = tm.typeID(Visible::class)
    val v =
        entity.tryReadIntoComponent(
            entity.dataModel.getOrCreatePool(Visible::class).borrow(entity.id), visibleTypeId)
            as Visible? ?: return true
    val result = v.isVisible
    v.recycle()
    return result
  }

  private fun createLight(entity: Entity, light: Light, active: Boolean) {
    val absolute = getAbsoluteTransform(entity)
    // light.direction is local, so it is turned into world space by the entity's absolute
    // rotation.
    val dir = rotate(absolute.q, light.direction)
    val sceneLight =
        if (light.type == LightType.SPOT) {
          SceneLight.createSpotLight(
              absolute.t,
              dir,
              light.range,
              light.color,
              light.intensity,
              light.spotOuterAngle,
              light.spotInnerAngle,
              light.castsShadow)
        } else {
          SceneLight.createPointLight(
              absolute.t, light.range, light.color, light.intensity, light.castsShadow)
        }
    // If creation returns null nothing is tracked, and creation is retried only when Light or
    // Visible changes again.
    sceneLight?.let {
      if (!active) it.setEnabled(false)
      // Storing enabled as active lets reconcile switch on a light that was created while hidden.
      tracked_[entity] = TrackedLight(it, absolute, dir, active)
    }
  }

  private fun applyLight(existing: TrackedLight, entity: Entity, light: Light) {
    val absolute = getAbsoluteTransform(entity)
    val dir = rotate(absolute.q, light.direction)
    pushUpdate(existing, light, absolute, dir)
  }

  private fun maybeUpdateWorldPose(existing: TrackedLight, entity: Entity, light: Light) {
    val absolute = getAbsoluteTransform(entity)
    val dir = rotate(absolute.q, light.direction)
    // Equal pose and direction mean nothing moved, so no update call is made.
    if (existing.lastPose == absolute && existing.lastDirection == dir) return
    pushUpdate(existing, light, absolute, dir)
  }

  /** Rotates [v] by [q], computed as q * v * conjugate(q). */
  private fun rotate(q: Quaternion, v: Vector3): Vector3 {
    // This computes q·v with v as a pure quaternion, and the return multiplies by the conjugate;
    // for q=(0,0,0.707,0.707) and v=(1,0,0), ix=iy=0.707 and the result is (0,1,0).
    val ix = q.w * v.x + q.y * v.z - q.z * v.y
    val iy = q.w * v.y + q.z * v.x - q.x * v.z
    val iz = q.w * v.z + q.x * v.y - q.y * v.x
    val iw = -q.x * v.x - q.y * v.y - q.z * v.z
    return Vector3(
        ix * q.w + iw * -q.x + iy * -q.z - iz * -q.y,
        iy * q.w + iw * -q.y + iz * -q.x - ix * -q.z,
        iz * q.w + iw * -q.z + ix * -q.y - iy * -q.x)
  }

  private fun pushUpdate(
      existing: TrackedLight,
      light: Light,
      worldPose: Pose,
      worldDir: Vector3,
  ) {
    // Every property is resent each time, and SPOT maps to Spot while any other type maps to
    // Point.
    existing.sceneLight.update(
        worldPose.t,
        light.range,
        light.color,
        light.intensity,
        worldDir,
        light.spotOuterAngle,
        light.spotInnerAngle,
        if (light.type == LightType.SPOT) SceneLightType.Spot else SceneLightType.Point,
        light.castsShadow)
    // The values sent are recorded so that step 4 can tell later whether anything moved.
    existing.lastPose = worldPose
    existing.lastDirection = worldDir
  }

  override fun delete(entity: Entity) {
    tracked_.remove(entity)?.let { it.sceneLight?.destroy() }
  }

  override fun destroy() {
    // Every SceneLight is destroyed before the map is cleared and the base class is destroyed.
    tracked_.values.forEach { it.sceneLight.destroy() }
    tracked_.clear()
    super.destroy()
  }
}
