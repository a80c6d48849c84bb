/*
 * Keeps interaction colliders, grab components and panel grab handles in step with the toolkit's
 * shape, grabbable and panel components. On each execute, while active, it finds entities whose
 * Box, RoundedBox, Quad, Plane or Sphere changed and creates or updates a matching IsdkBoxCollider
 * or IsdkSphereCollider from that shape's bounds. Changed Grabbable or IsdkGrabbable components
 * are turned into IsdkGrabbable and IsdkGrabConstraints, and the grab state is copied back onto
 * Grabbable. Panels then get their components created through their scene object, and panels that
 * are grabbable or resizable also get a grab handle.
 */
package com.meta.spatial.isdk

import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.toolkit.Box
import com.meta.spatial.toolkit.Grabbable
import com.meta.spatial.toolkit.GrabbableType
import com.meta.spatial.toolkit.Panel
import com.meta.spatial.toolkit.Plane
import com.meta.spatial.toolkit.Quad
import com.meta.spatial.toolkit.RoundedBox
import com.meta.spatial.toolkit.SceneObjectSystem
import com.meta.spatial.toolkit.Sphere

class IsdkComponentCreationSystem : SystemBase() {
  /**
   * Setting this to false makes execute return at once, so no colliders, grab components or panel
   * handles are created or updated.
   */
  var active: Boolean = true

  /**
   * Registers IsdkSystem as a dependency of this system.
   */
  override fun getDependencies(): SystemDependencies =
    SystemDependencies(
      mutableSetOf(SystemDependencyConfig(IsdkSystem::class, false)),
    )

  override fun execute() {
    if (!active) {
      return
    }
    ensureGrabbableComponents()
    ensurePanelComponents()
  }

  private fun ensureGrabbableComponents() {
    for (entity in Query.where { changed(Box.id) }.eval()) {
      val box = entity.getComponent<Box>()
      // Size is max minus min on each axis; for example, min (-1,0,-2) and max (1,2,2) give size
      // (2,2,4).
      val size =
        Vector3(box.max.x - box.min.x, box.max.y - box.min.y, box.max.z - box.min.z)
      // The sum of the corners halved is the midpoint: (0,2,0)/2 = (0,1,0) for the example above,
      // used as the collider offset.
      val centerEntr = box.max + box.min
      val center = Vector3(centerEntr.x / 2.0f, centerEntr.y / 2.0f, centerEntr.z / 2.0f)
      val registeredBoxColliderId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkBoxCollider::class)
      // An existing collider is changed and set again so the new values are stored; otherwise a
      // new one is added.
      val hasExistingCollider = entity.dataModel.hasKey(entity.id, registeredBoxColliderId)
      if (hasExistingCollider) {
        val boxCollider = entity.getComponent<IsdkBoxCollider>()
        boxCollider.size = size
        boxCollider.offset = center
        entity.setComponent(boxCollider)
      } else {
        entity.setComponent(IsdkBoxCollider(size = size, offset = center))
      }
    }

    // Uses the same bounds math as Box; if both shapes changed on one entity, this loop runs later
    // and its values are the ones kept.
    for (entity in Query.where { changed(RoundedBox.id) }.eval()) {
      val box = entity.getComponent<RoundedBox>()
      val size =
        Vector3(box.max.x - box.min.x, box.max.y - box.min.y, box.max.z - box.min.z)
      val centerEntr = box.max + box.min
      val center = Vector3(centerEntr.x / 2.0f, centerEntr.y / 2.0f, centerEntr.z / 2.0f)
      val registeredBoxColliderId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkBoxCollider::class)
      val hasExistingCollider = entity.dataModel.hasKey(entity.id, registeredBoxColliderId)
      if (hasExistingCollider) {
        val boxCollider = entity.getComponent<IsdkBoxCollider>()
        boxCollider.size = size
        boxCollider.offset = center
        entity.setComponent(boxCollider)
      } else {
        entity.setComponent(IsdkBoxCollider(size = size, offset = center))
      }
    }

    for (entity in Query.where { changed(Quad.id) }.eval()) {
      val quad = entity.getComponent<Quad>()
      // Quad bounds are 2D, so the collider is flat: min (-0.5,-0.25) and max (0.5,0.25) give size
      // (1,0.5,0) centred at (0,0,0).
      val size = quad.max - quad.min
      val center = (quad.max + quad.min) / 2f
      val size3 = Vector3(size.x, size.y, 0f)
      val center3 = Vector3(center.x, center.y, 0f)
      val registeredBoxColliderId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkBoxCollider::class)
      val hasExistingCollider = entity.dataModel.hasKey(entity.id, registeredBoxColliderId)

      if (hasExistingCollider) {
        val boxCollider = entity.getComponent<IsdkBoxCollider>()
        boxCollider.size = size3
        boxCollider.offset = center3
        entity.setComponent(boxCollider)
      } else {
        entity.setComponent(IsdkBoxCollider(size = size3, offset = center3))
      }
    }

    for (entity in Query.where { changed(Plane.id) }.eval()) {
      val plane = entity.getComponent<Plane>()
      // thin collider sitting just below the plane surface
      val size = Vector3(plane.width, 0.1f, plane.depth)
      // With height 0.1 and offset -0.05, the collider spans y from -0.1 to 0, so its top face is
      // level with the plane.
      val center = Vector3(0f, -0.05f, 0f)

      val registeredBoxColliderId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkBoxCollider::class)
      val hasExistingCollider = entity.dataModel.hasKey(entity.id, registeredBoxColliderId)
      if (hasExistingCollider) {
        val boxCollider = entity.getComponent<IsdkBoxCollider>()
        boxCollider.size = size
        boxCollider.offset = center
        entity.setComponent(boxCollider)
      } else {
        entity.setComponent(IsdkBoxCollider(size = size, offset = center))
      }
    }

    // Only the radius is copied; no offset is given to the sphere collider.
    for (entity in Query.where { changed(Sphere.id) }.eval()) {
      val sphere = entity.getComponent<Sphere>()
      val radius = sphere.radius
      val registeredSphereColliderId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkSphereCollider::class)
      val hasExistingCollider = entity.dataModel.hasKey(entity.id, registeredSphereColliderId)
      if (hasExistingCollider) {
        val sphereCollider = entity.getComponent<IsdkSphereCollider>()
        sphereCollider.radius = radius
        entity.setComponent(sphereCollider)
      } else {
        entity.setComponent(IsdkSphereCollider(radius = radius))
      }
    }

    // Runs when either component changed, so a grab-state change on IsdkGrabbable reaches
    // Grabbable; entities without a Grabbable fall through the check below untouched.
    for (entity in Query.where { changed(Grabbable.id).or(changed(IsdkGrabbable.id)) }.eval()) {
      val registeredGrabbableId =
        requireNotNull(EntityContext.getComponentManager()).typeID(Grabbable::class)
      val hasExistingGrabbable = entity.dataModel.hasKey(entity.id, registeredGrabbableId)

      if (hasExistingGrabbable) {
        val grabbable = entity.getComponent<Grabbable>()
        // Exhaustive over both GrabbableType values: PIVOT_Y maps to AxialBillboard and FACE to
        // Billboard.
        val type = when (grabbable.type) {
          GrabbableType.PIVOT_Y -> IsdkGrabMovementType.AxialBillboard
          GrabbableType.FACE -> IsdkGrabMovementType.Billboard
        }
        val registeredISDKGrabbableId =
          requireNotNull(EntityContext.getComponentManager()).typeID(IsdkGrabbable::class)
        val currentlyGrabbed: Boolean
        val hasExistingComponent = entity.dataModel.hasKey(entity.id, registeredISDKGrabbableId)
        if (hasExistingComponent) {
          val isdkGrabbable = entity.getComponent<IsdkGrabbable>()
          currentlyGrabbed = isdkGrabbable.grabState == IsdkGrabState.Grabbed
          // Writes back only when enabled or the movement type differ, so an unchanged component
          // is not set again.
          if (isdkGrabbable.enabled != grabbable.enabled || isdkGrabbable.movementType != type) {
            isdkGrabbable.enabled = grabbable.enabled
            isdkGrabbable.movementType = type
            entity.setComponent(isdkGrabbable)
          }
          // The component is not read after this call; currentlyGrabbed was captured first.
          isdkGrabbable.recycle()
        } else {
          // A newly added IsdkGrabbable is treated as not grabbed, so isGrabbed below becomes
          // false.
          currentlyGrabbed = false
          entity.setComponent(
            IsdkGrabbable(
              enabled = grabbable.enabled,
              movementType = type,
            )
          )
        }

        val registeredGrabConstraintsId =
          requireNotNull(EntityContext.getComponentManager()).typeID(IsdkGrabConstraints::class)
        val hasExistingGrabConstraints =
            entity.dataModel.hasKey(entity.id, registeredGrabConstraintsId)
        // x holds minHeight and y holds maxHeight; an existing constraint is only rewritten when
        // this pair differs.
        val verticalMinMax = Vector2(grabbable.minHeight, grabbable.maxHeight)
        if (hasExistingGrabConstraints) {
          val grabConstraints = entity.getComponent<IsdkGrabConstraints>()
          if (grabConstraints.verticalMinMax != verticalMinMax) {
            grabConstraints.verticalMinMax = verticalMinMax
            entity.setComponent(grabConstraints)
          }
        } else {
          entity.setComponent(IsdkGrabConstraints(verticalMinMax = verticalMinMax))
        }
        // mirror the ISDK grab state back onto the toolkit Grabbable
        val isGrabbed = currentlyGrabbed && grabbable.enabled
        // isGrabbed is true only when ISDK reports Grabbed and the Grabbable is enabled; a grabbed
        // but disabled entity reports false.
        if (grabbable.isGrabbed != isGrabbed) {
          grabbable.isGrabbed = isGrabbed
          entity.setComponent(grabbable)
        }
        // Recycled after its last use, only in the branch where it was fetched.
        grabbable.recycle()
      }
    }
  }

  private fun ensurePanelComponents() {
    // make sure all panels have their ISDK components created
    for (entity in Query.where { changed(Panel.id).and(has(Panel.id)) }.eval()) {
      // Skips the entity when no scene object is found or its future has not completed yet, since
      // getNow(null) then yields null.
      val sceneObject =
          systemManager
              .findSystem(SceneObjectSystem::class)
              .getSceneObject(entity)
              ?.getNow(null) ?: continue
      (sceneObject as PanelSceneObject).createIsdkComponents(entity)
    }

    for (entity in
        Query.where {
              // Fires when Panel, IsdkGrabbable or IsdkPanelResize changed on a panel that is
              // grabbable or resizable.
              changed(Panel.id, IsdkGrabbable.id, IsdkPanelResize.id)
                  .and(
                      has(Panel.id, IsdkGrabbable.id).or(has(Panel.id, IsdkPanelResize.id))
                  )
            }
            .eval()) {
      val registeredGrabHandleId =
        requireNotNull(EntityContext.getComponentManager()).typeID(IsdkPanelGrabHandle::class)
      val hasGrabHandleComponent = entity.dataModel.hasKey(entity.id, registeredGrabHandleId)
      // A handle is added only once; an existing one is left as it is.
      if (!hasGrabHandleComponent) {
        entity.setComponent(IsdkPanelGrabHandle())
      }
    }
  }
}
