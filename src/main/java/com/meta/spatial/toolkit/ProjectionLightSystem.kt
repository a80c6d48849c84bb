package com.meta.spatial.toolkit

import android.util.Log
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.SceneLight
import com.meta.spatial.runtime.SceneLightType
import com.meta.spatial.runtime.SceneTexture
import kotlin.math.exp

/**
 * Drives scene lights whose color comes from a panel's rendered texture.
 *
 * For every entity with both [ProjectionLight] and [Transform]:
 *   1. Resolves the [SceneTexture] of the [PanelSceneObject] belonging to
 *      [ProjectionLight.sourcePanel], or to the entity itself when the source
 *      panel is `Entity.nullEntity()`.
 *   2. Reads the average color of that texture into [State.currentColor];
 *      when [ProjectionLight.useGpuSampling] is true, binds the texture to the
 *      light as its projection texture instead.
 *   3. Creates / updates one scene [SceneLight] at the entity's transform,
 *      using [ProjectionLight.intensity] and [ProjectionLight.range].
 *
 * Temporal smoothing & jitter:
 * - When [ProjectionLight.jitterEnabled] is true, each frame samples the
 *   texture at a Halton(2,3) point, cycling through 64 points.
 * - Every fresh sample is blended into currentColor using
 *   [ProjectionLight.smoothingSpeed] × deltaTime.
 *
 * Light lifecycle:
 * - Lazily created on first valid frame
 * - Updated in-place every frame for position / range / intensity changes
 * - Destroyed when the component is disabled or deleted, or the system is destroyed
 *
 * Runs after [LightSystem].
 */
class ProjectionLightSystem : SystemBase() {

  /**
   * Per-entity state, kept in states_ until the entity is deleted, loses [ProjectionLight] or
   * [Transform], or the system is destroyed.
   * Disabling the component destroys only the light, so the texture and smoothed color carry over
   * on re-enable.
   */
  private class State {
    var light: SceneLight? = null
    var texture: SceneTexture? = null
    /**
     * Set once the scene object has finished loading, whether or not it is a panel. After that,
     * the source is not looked up again, and a non-panel source leaves texture null, so no light
     * is created.
     */
    var textureResolved = false
    var currentColor = Vector3(1f, 1f, 1f)
    /** Monotonic frame counter used to generate Halton jitter sample points. */
    var frameCount = 0
    /** Tracks whether the GPU texture has already been bound to the light. */
    var gpuBound = false
  }

  private val states_ = HashMap<Entity, State>()
  /**
   * Starts at construction, so the first execute() measures time since construction. If that
   * exceeds 0.5 s, the first frame is skipped.
   */
  private var lastFrameTimeNs = System.nanoTime()
  private val colorBuffer = FloatArray(3)

  override fun getDependencies(): SystemDependencies =
      SystemDependencies(mustRunAfter = mutableSetOf(SystemDependencyConfig(LightSystem::class)))

  override fun execute() {
    val now = System.nanoTime()
    // Nanoseconds to seconds: 16_666_667 ns gives about 0.0167 s.
    val dt = ((now - lastFrameTimeNs) / 1_000_000_000.0f)
    lastFrameTimeNs = now

    // Skip non-positive or overly large frame deltas.
    if (dt <= 0f || dt > 0.5f) return

    val seen = HashSet<Entity>()
    Query.where { has(ProjectionLight.id, Transform.id) }.eval().forEach { entity ->
      seen.add(entity)
      val projLight = entity.getComponent<ProjectionLight>()
      val transform = entity.getComponent<Transform>()
      // Components are recycled even if processing throws.
      try {
        processEntity(entity, projLight, transform, dt)
      } finally {
        projLight.recycle()
        transform.recycle()
      }
    }

    // Entities that no longer carry both components release their light and state.
    val iter = states_.entries.iterator()
    while (iter.hasNext()) {
      val entry = iter.next()
      if (entry.key !in seen) {
        entry.value.light?.destroy()
        iter.remove()
      }
    }
  }

  private fun processEntity(
      entity: Entity,
      projLight: ProjectionLight,
      transform: Transform,
      deltaTime: Float,
  ) {
    val state = states_.getOrPut(entity) { State() }

    // Only the light is released here. Texture, color and frame counter stay in state.
    if (!projLight.enabled) {
      state.light?.destroy()
      state.light = null
      return
    }

    // Resolve the texture to sample.
    if (!state.textureResolved) {
      val panelEntity =
          if (projLight.sourcePanel == Entity.nullEntity()) {
            entity
          } else {
            projLight.sourcePanel
          }

      val sceneObjectSystem = systemManager.findSystem<SceneObjectSystem>()
      val sceneObj = sceneObjectSystem.getSceneObject(panelEntity)
      // A scene object that is still loading is retried on the next frame.
      if (sceneObj != null && sceneObj.isDone) {
        val obj = sceneObj.get()
        if (obj is PanelSceneObject) {
          state.texture = obj.texture
        } else {
          Log.e(TAG, "Entity ${entity.id}: sceneObj is not PanelSceneObject: ${obj?.javaClass?.name}")
        }
        state.textureResolved = true
      }
    }

    val gpuTexture = state.texture

    // When no source is available yet, don't create a light; wait for the texture.
    if (gpuTexture == null) return

    if (!projLight.useGpuSampling) {
      // Leaving GPU sampling unbinds the projection texture so the sampled color is not
      // overridden.
      if (state.gpuBound) {
        state.light?.setProjectionTexture(null)
        state.gpuBound = false
      }

      // Determine jitter UV: rotating Halton points for uniform sub-pixel coverage.
      val jitterU: Float
      val jitterV: Float
      if (projLight.jitterEnabled) {
        // Advances only while jitter is on. Index 0 yields (0, 0), and the cycle runs 1..63 then
        // 0.
        state.frameCount++
        val cycleLen = 64
        val sampleIdx = state.frameCount % cycleLen
        // Index 1 gives (0.5, 0.333) and index 2 gives (0.25, 0.667).
        jitterU = halton(sampleIdx, 2)
        jitterV = halton(sampleIdx, 3)
      } else {
        // 0.5 is the texture center, so the same point is sampled every frame.
        jitterU = 0.5f
        jitterV = 0.5f
      }

      // Sample the current (jittered) color. When no sample is returned the
      // light keeps its previous color.
      val gotSample = gpuTexture.readAverageColor(colorBuffer, projLight.sampleMipLevel, jitterU, jitterV)

      // Temporal exponential smoothing: blend new sample into state.
      // Higher smoothingSpeed = faster response.
      if (gotSample) {
        // The rate is scaled so speed 0.1 gives 0.095 per frame at 60 fps. At 30 fps, dt doubles
        // and the rate becomes 0.181, the same as two 60 fps steps. A speed of 0 freezes the
        // color.
        val blendRate = 1.0f - exp(-projLight.smoothingSpeed * deltaTime * 60f) // frame-rate compensation
        // Starts from white, so the light fades from white toward the panel color.
        state.currentColor =
            Vector3(
                state.currentColor.x + (colorBuffer[0] - state.currentColor.x) * blendRate,
                state.currentColor.y + (colorBuffer[1] - state.currentColor.y) * blendRate,
                state.currentColor.z + (colorBuffer[2] - state.currentColor.z) * blendRate,
            )
      }

      val position = transform.transform.t
      val existingLight = state.light
      // A light that is no longer valid is rebuilt rather than updated.
      if (existingLight == null || !existingLight.isValid) {
        val newLight =
            when (projLight.lightType) {
              LightType.SPOT ->
                  SceneLight.createSpotLight(
                      position = position,
                      direction = Vector3(0f, -1f, 0f),
                      range = projLight.range,
                      color = state.currentColor,
                      intensity = projLight.intensity,
                  )

              else ->
                  SceneLight.createPointLight(
                      position = position,
                      range = projLight.range,
                      color = state.currentColor,
                      intensity = projLight.intensity,
                  )
            }
        state.light = newLight
      } else {
        // type lets a lightType change take effect without recreating the light.
        // Direction is not passed, so the creation direction is kept.
        existingLight.update(
            position = position,
            range = projLight.range,
            color = state.currentColor,
            intensity = projLight.intensity,
            type = if (projLight.lightType == LightType.SPOT) SceneLightType.Spot else SceneLightType.Point,
        )
      }
    } else {
      // GPU sampling path: the light keeps a white color and the bound
      // texture is used for projection.

      val position = transform.transform.t
      val existingLight = state.light
      if (existingLight == null || !existingLight.isValid) {
        val newLight =
            when (projLight.lightType) {
              LightType.SPOT ->
                  SceneLight.createSpotLight(
                      position = position,
                      direction = Vector3(0f, -1f, 0f),
                      range = projLight.range,
                      color = Vector3(1.0f, 1.0f, 1.0f),
                      intensity = projLight.intensity,
                  )

              else ->
                  SceneLight.createPointLight(
                      position = position,
                      range = projLight.range,
                      color = Vector3(1.0f, 1.0f, 1.0f),
                      intensity = projLight.intensity,
                  )
            }
        state.light = newLight
        // A freshly created light has no projection texture.
        state.gpuBound = false // reset so texture is re-bound below
      } else {
        // Update transform + range + intensity with a white color
        existingLight.update(
            position = position,
            range = projLight.range,
            color = Vector3(1.0f, 1.0f, 1.0f),
            intensity = projLight.intensity,
            type = if (projLight.lightType == LightType.SPOT) SceneLightType.Spot else SceneLightType.Point,
        )
      }

      // Bind the GPU texture to the light (once, or again after the light was recreated).
      if (!state.gpuBound && state.light != null) {
        // A failed bind leaves gpuBound false, so binding is retried every frame.
        val success = state.light?.setProjectionTexture(gpuTexture) ?: false
        state.gpuBound = success
      }
    }
  }

  override fun delete(entity: Entity) {
    // Removing the state releases its light, and a later frame for the same entity starts from
    // scratch.
    states_.remove(entity)?.light?.destroy()
  }

  override fun destroy() {
    states_.values.forEach { it.light?.destroy() }
    states_.clear()
    super.destroy()
  }

  companion object {
    private const val TAG = "ProjectionLight"

    /**
     * Halton sequence value for the given [index] and [base].
     * Produces a low-discrepancy sequence in [0,1), so successive samples
     * spread over the texture more evenly than pure random sampling.
     */
    private fun halton(index: Int, base: Int): Float {
      // Reverses the base-b digits of index after the radix point. With base 2, 6 = 110 gives
      // 0.011 = 0.375. Index 0 returns 0.
      val iBase = base.toFloat()
      var f = 1.0f / iBase
      var r = 0.0f
      var i = index
      while (i > 0) {
        r += f * (i % base)
        i /= base
        f /= iBase
      }
      return r
    }
  }
}
