/*
 * Collects the registrations for nine ISDK component types into one list. Each entry pairs a
 * component class with its Companion object and gives it SendRate.DEFAULT.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

object ComponentRegistrations {
  /**
   * Builds a new list on every call, with entries in the order written below.
   */
  fun all(): List<ComponentRegistration> {
    return listOf(
        ComponentRegistration(
            IsdkBoxCollider::class,
            IsdkBoxCollider.Companion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkCurvedPanel::class,
            IsdkCurvedPanel.Companion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkGrabConstraints::class,
            IsdkGrabConstraints.Companion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkGrabFilter::class,
            IsdkGrabFilter.Companion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkGrabbable::class,
            IsdkGrabbable.Companion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkPanelDimensions::class,
            IsdkPanelDimensions.Companion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkPanelGrabHandle::class,
            IsdkPanelGrabHandle.Companion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkPanelResize::class,
            IsdkPanelResize.Companion,
            sendRate = SendRate.DEFAULT,
        ),
        ComponentRegistration(
            IsdkSphereCollider::class,
            IsdkSphereCollider.Companion,
            sendRate = SendRate.DEFAULT,
        ),
    )
  }
}
