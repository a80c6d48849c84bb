/*
 * Builds the systems, components and native libraries a VR runtime registers, switching between
 * two input paths chosen at construction. Each earlySystemsToRegister call creates a
 * LocomotionSystem. With INTERACTION_SDK, IsdkSystems adds its early systems, wired to that
 * locomotion system through an ExternalControllerInputHandler, plus its regular systems and
 * components. With SIMPLE_CONTROLLER, only an InputSystem built on the locomotion system is added.
 * preRuntimeOnCreate loads the OpenXR loader and, for INTERACTION_SDK only, the ISDK native
 * library.
 */
package com.meta.spatial.vr

import android.content.Context
import android.os.Bundle
import com.meta.spatial.core.AbstractSpatialFeature
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.Entity
import com.meta.spatial.core.SystemBase
import com.meta.spatial.isdk.ExternalControllerInputHandler
import com.meta.spatial.isdk.IsdkSystems

class VRFeature(
    val ctx: Context,
    val locomotionSystemControlsChoice: LocomotionControls = LocomotionControls.Right,
    val shouldConsumeLeftRightInput: Boolean = true,
    val inputSystemType: VrInputSystemType = VrInputSystemType.INTERACTION_SDK,
) : AbstractSpatialFeature() {
  /**
   * Non-null exactly when inputSystemType is INTERACTION_SDK, which the `!!` below and the `?.let`
   * calls rely on.
   */
  private val isdkSystems = if (inputSystemType == VrInputSystemType.INTERACTION_SDK)
    IsdkSystems(ctx) else null

  override fun earlySystemsToRegister(): List<SystemBase> {
    val systems = mutableListOf<SystemBase>()
    // This one locomotion instance is handed to whichever input system is added, so both act on
    // its controller state.
    val locomotionSystem = LocomotionSystem(
      locomotionSystemControlsChoice,
      shouldConsumeLeftRightInput
    )

    systems.add(locomotionSystem)

    when (inputSystemType) {
      VrInputSystemType.INTERACTION_SDK -> {
        // ISDK's early systems share controller input state with the locomotion system
        systems.addAll(
          isdkSystems!!.earlySystemsToRegister(object : ExternalControllerInputHandler {
            override fun areControllersInUse() = locomotionSystem.areControllersInUse()

            override fun setControllerInputResult(entity: Entity, isControllerInput: Boolean) =
              locomotionSystem.setControllerInputResult(entity, isControllerInput)
          }))
      }

      VrInputSystemType.SIMPLE_CONTROLLER ->
        systems.add(InputSystem(locomotionSystem, ctx))
    }

    return systems
  }

  override fun systemsToRegister(): List<SystemBase> {
    val systems = mutableListOf<SystemBase>()

    // Empty for SIMPLE_CONTROLLER, since no ISDK systems exist then.
    isdkSystems?.let { systems.addAll(it.systemsToRegister()) }

    return systems
  }

  override fun lateSystemsToRegister(): List<SystemBase> {
    return listOf()
  }

  override fun componentsToRegister(): List<ComponentRegistration> {
    val components = mutableListOf<ComponentRegistration>()
    isdkSystems?.let { components.addAll(it.componentsToRegister()) }
    return components
  }

  override fun preRuntimeOnCreate(savedInstanceState: Bundle?) {
    // initialize libraries that Spatial SDK requires
    loadLibrary("openxr_loader")

    when (inputSystemType) {
      VrInputSystemType.INTERACTION_SDK ->
        loadLibrary("MetaSpatialSDKIsdk")

      VrInputSystemType.SIMPLE_CONTROLLER -> {}
    }
  }
}
