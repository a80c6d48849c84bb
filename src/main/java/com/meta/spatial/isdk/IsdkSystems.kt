/*
 * Groups interaction systems and component types for registration with the runtime.
 * earlySystemsToRegister connects an external controller input handler to one IsdkSystem instance
 * and returns it along with the listener, cursor, component-creation and panel padding systems.
 * systemsToRegister returns the grab-follow and resize systems, and componentsToRegister lists the
 * component classes with their companions. The cursor system is given the same IsdkSystem object
 * that the list returns, so both refer to one instance.
 */
package com.meta.spatial.isdk

import android.content.Context
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.SendRate
import com.meta.spatial.core.SystemBase

@DoNotStripNative
class IsdkSystems(val ctx: Context) {
  /**
   * Created once per IsdkSystems, so each call to earlySystemsToRegister returns this same
   * instance rather than a new one.
   */
  private val isdkSystem = IsdkSystem()

  fun earlySystemsToRegister(
      externalControllerInputHandler: ExternalControllerInputHandler
  ): List<SystemBase> {
    // The handler is set before the list is built, so the system is returned already connected to
    // it.
    isdkSystem.registerExternalControllerInputHandler(externalControllerInputHandler)
    return listOf(
        isdkSystem,
        IsdkInputListenerSystem(),
        IsdkDefaultCursorSystem(ctx, isdkSystem),
        IsdkComponentCreationSystem(),
        IsdkPanelPaddingRenderSystem(),
    )
  }

  fun systemsToRegister(): List<SystemBase> {
    return listOf(IsdkGrabbableFollowableSystem(), IsdkResizeSystem())
  }

  fun componentsToRegister(): List<ComponentRegistration> {
    // Every entry uses SendRate.DEFAULT, and each companion is cast to ComponentCompanion for its
    // registration.
    return listOf(
        ComponentRegistration(
            IsdkPanelDimensions::class,
            IsdkPanelDimensions.Companion as ComponentCompanion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkPanelGrabHandle::class,
            IsdkPanelGrabHandle.Companion as ComponentCompanion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkPanelResize::class,
            IsdkPanelResize.Companion as ComponentCompanion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkCurvedPanel::class,
            IsdkCurvedPanel.Companion as ComponentCompanion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkGrabbable::class,
            IsdkGrabbable.Companion as ComponentCompanion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkGrabConstraints::class,
            IsdkGrabConstraints.Companion as ComponentCompanion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkGrabFilter::class,
            IsdkGrabFilter.Companion as ComponentCompanion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkBoxCollider::class,
            IsdkBoxCollider.Companion as ComponentCompanion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkSphereCollider::class,
            IsdkSphereCollider.Companion as ComponentCompanion,
            sendRate = SendRate.DEFAULT,
        ),
    )
  }
}
