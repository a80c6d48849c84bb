package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Color4
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.Entity

/**
 * Adds a name to an entity by setting the 'Named' component.
 * @param name The name to assign to the entity.
 * @return Returns the entity with the name component applied.
 */
fun Entity.addName(name: String): Entity {
  // Returns the receiver so the call can be chained onto entity creation.
  setComponent(Named(name))
  return this
}

/**
 * Creates a new entity with the specified components.
 * @param mesh The mesh to use for the entity.
 * @param transform The transform to apply to the entity.
 * @param components Additional components to add to the entity.
 * @return A new entity with the specified components.
 */
fun Entity.Companion.fromGLB(
    mesh: Mesh,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  // The spread operator forwards the extra components after the mesh and transform.
  return this.create(mesh, transform, *components)
}

/**
 * Creates a new entity with the specified mesh, material, transform, and additional components.
 * @param mesh The mesh to use for the entity.
 * @param material The material to apply to the entity.
 * @param transform The transform to apply to the entity.
 * @param components Additional components to add to the entity.
 * @return A new entity with the specified components.
 */
fun Entity.Companion.fromMeshAndMaterial(
    mesh: Mesh,
    material: Material,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  return this.create(mesh, material, transform, *components)
}

/**
 * Creates a new box entity with the specified length, transform, material, and additional
 * components.
 * @param length The length of each side of the box.
 * @param transform The transform to apply to the entity.
 * @param material The material to apply to the entity. Defaults to a white material.
 * @param components Additional components to add to the entity.
 * @return A new box entity with the specified components.
 */
fun Entity.Companion.fromBox(
    length: Float,
    transform: Transform,
    material: Material? = null,
    vararg components: ComponentBase
): Entity {
  // The local shadows the parameter. A null argument gets a new white material on every call, so
  // each box gets its own material.
  val material = material ?: Material().apply { baseColor = Color4(1f, 1f, 1f) }
  // The box mesh URI selects the geometry. The Box(length) component supplies its size.
  return this.create(material, Mesh(Uri.parse("mesh://box")), Box(length), transform, *components)
}

/**
 * Creates a new sphere entity with the specified radius, transform, material, and additional
 * components.
 * @param length The radius of the sphere.
 * @param transform The transform to apply to the entity.
 * @param material The material to apply to the entity. Defaults to a white material.
 * @param components Additional components to add to the entity.
 * @return A new sphere entity with the specified components.
 */
fun Entity.Companion.fromSphere(
    length: Float,
    transform: Transform,
    material: Material? = null,
    vararg components: ComponentBase
): Entity {
  // A null argument gets a new white material on every call, as in fromBox.
  val material = material ?: Material().apply { baseColor = Color4(1f, 1f, 1f) }
  // The value passed as length is given to Sphere(...) unchanged.
  return this.create(material, Mesh(Uri.parse("mesh://sphere")), Sphere(length), transform, *components)
}

/**
 * Creates a new entity from a panel registry.
 *
 * The id used is the registration id.
 *
 * @param registry The panel registry to use.
 * @param transform The transform to apply to the entity.
 * @param components Additional components to add to the entity.
 * @return A new entity with the specified components.
 */
fun Entity.Companion.fromPanelRegistry(
    registry: PanelRegistration,
    transform: Transform,
    vararg components: ComponentBase
): Entity {
  // The registration id becomes the entity id, so two calls with the same registration address the
  // same entity id rather than making a new one.
  return Entity(registry.registrationId)
      .setComponents(registry.panelComponent(), transform, *components)
}

/**
 * Creates a new panel entity with the specified panel ID, transform, and additional components.
 * @param panelId The ID of the panel to use.
 * @param transform The transform to apply to the entity.
 * @param components Additional components to add to the entity.
 * @return A new panel entity with the specified components.
 */
fun Entity.Companion.createPanelEntity(
    panelId: Int,
    transform: Transform,
    vararg components: ComponentBase,
): Entity {
  // The list holds Panel(panelId), then transform, then the extra components in call order.
  return Entity.create(
      listOf(
          Panel(panelId),
          transform,
      ) + components
  )
}

/**
 * Creates a new panel entity with the specified entity ID, panel ID, transform, and additional
 * components.
 * @param entityId The ID to assign to the entity.
 * @param panelId The ID of the panel to use.
 * @param transform The transform to apply to the entity.
 * @param components Additional components to add to the entity.
 * @return A new panel entity with the specified components.
 */
fun Entity.Companion.createPanelEntity(
    entityId: Int,
    panelId: Int,
    transform: Transform,
    vararg components: ComponentBase,
): Entity {
  // This wraps the caller's entityId instead of allocating a new entity, then attaches the
  // components to it.
  return Entity(entityId)
      .setComponents(
          listOf(
              Panel(panelId),
              transform,
          ) + components
      )
}
