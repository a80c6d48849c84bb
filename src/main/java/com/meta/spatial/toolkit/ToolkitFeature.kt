/*
 * Plugs the toolkit into the spatial runtime as a SpatialFeature. Its constructor installs fixed
 * early and late housekeeping systems directly on the SystemManager, and the three
 * SystemsToRegister methods return new system lists for the early, normal and late phases. The
 * early list wires mesh creation together: a SceneObjectSystem tracks Mesh and Panel components,
 * and a MeshManager maps mesh URIs to creator functions and is shared by the creation and
 * cache-sweep systems. Each creator reads the entity's shape component and Material, builds a
 * SceneMesh, then recycles both components. Component registration reuses the shared toolkit list
 * with a lower send rate for Transform.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.SendRate
import com.meta.spatial.core.SpatialFeature
import com.meta.spatial.core.SpatialInterface
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemManager
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.PanelSceneObject
import com.meta.spatial.runtime.SceneMesh

/**
 * ctx is captured by every mesh creator lambda and used to generate scene materials.
 */
class ToolkitFeature(
    private val glXFManager: GLXFManager,
    private val spatial: SpatialInterface,
    private val systemManager: SystemManager,
    private val ctx: Context
) : SpatialFeature {

  /**
   * Runs at construction, before any register method is called, so these systems are set on the
   * SystemManager even if the feature's own lists are never requested.
   */
  init {
    systemManager.setEarlySystems(
        listOf(
            RunMainThreadWorkItemsSystem(spatial),
            NetworkingTickSystem(spatial),
            TickControllerSystem(spatial),
        ),
    )
    systemManager.setLateSystems(
        listOf(
            DeleteEntitiesSystem(),
            ResetDataModelSystem(spatial),
        ),
    )
  }

  fun getGlXFManager(): GLXFManager = glXFManager

  override fun earlySystemsToRegister(): List<SystemBase> {
    // Registers only the Mesh and Panel component ids on this system. The same instance is passed
    // to MeshManager below and is also returned in the list, so both work on one object.
    val sceneObjectSystem = SceneObjectSystem()
    sceneObjectSystem.registerComponentType(Mesh.id)
    sceneObjectSystem.registerComponentType(Panel.id)

    // Keys must match the strings in MeshUris.kt; a URI with no key here has no creator in this
    // map. Each lambda calls a private creator that throws if the entity lacks the required shape
    // component.
    val sceneMeshCreatorMap =
        hashMapOf<String, (Entity) -> SceneMesh>(
            "mesh://plane" to { entity -> createPlaneMesh(entity, ctx) },
            "mesh://sphere" to { entity -> createSphereMesh(entity, ctx) },
            "mesh://axis" to { entity -> createAxisMesh(entity, ctx) },
            "mesh://box" to { entity -> createBoxMesh(entity, ctx) },
            "mesh://quad" to { entity -> createQuadMesh(entity, ctx) },
            "mesh://roundedbox" to { entity -> createRoundedBoxMesh(entity, ctx) },
            "mesh://dome" to { entity -> createDomeMesh(entity, ctx) },
            "mesh://skybox" to { entity -> createSkyBoxMesh(entity, ctx) },
        )

    // The !! throws a NullPointerException when the system manager has no scene yet, so this
    // method must run only after the scene exists.
    val meshManager = MeshManager(systemManager.scene!!, sceneMeshCreatorMap, sceneObjectSystem)
    // Text meshes are registered as async creators and receive the full Uri, whereas the map
    // creators receive only the entity.
    meshManager.registerAsyncMeshCreator(
        "mesh://text3d",
        { entity: Entity, uri: Uri -> Text3DMeshCreator.createText3DMesh(entity, uri, ctx) },
    )

    // Left empty, so PanelCreationSystem starts with no panel scene object creators keyed by id.
    val sceneObjectCreatorMap: HashMap<Int, (Entity) -> PanelSceneObject> = hashMapOf()

    // Creates new instances on every call. MeshCreationSystem and MeshCacheSweepSystem share the
    // single MeshManager built above.
    return listOf(
        sceneObjectSystem,
        ProcessListenersSystem(spatial),
        PlayerBodyAttachmentSystem(),
        AvatarSystem(),
        MeshCreationSystem(meshManager),
        MeshCacheSweepSystem(meshManager),
        PanelDimensionsSystem(),
        PanelCreationSystem(sceneObjectCreatorMap),
    )
  }

  override fun systemsToRegister(): List<SystemBase> {
    return listOf(
        PanelClickSystem(),
        MeshMaterialOverridesSystem(),
        GrabbableSystem(),
        GrabbableFollowableSystem(),
        FollowableSystem(),
        VisibleSystem(),
        ScaleSystem(),
        CreatorVisibilitySystem(),
        AudioSystem(),
        MicrogesturesSystem(),
        InteractivityInputSystem(),
        TickDataModelSystem(spatial),
        LightSystem(),
        ProjectionLightSystem(),
    )
  }

  /**
   * GLXFEntityDeletionSystem gets the same GLXFManager that getGlXFManager returns.
   */
  override fun lateSystemsToRegister(): List<SystemBase> {
    return listOf(
        SceneUpdateTickTimeSystem(spatial),
        TickAnimationSystem(spatial),
        GLXFEntityDeletionSystem(glXFManager),
        TickTransformSystem(spatial),
        ResolveInputSystem(),
    )
  }

  override fun componentsToRegister(): List<ComponentRegistration> {
    // Removes the stock Transform entry, which uses SendRate.DEFAULT, and appends one at
    // SendRate.LOW. Transform is therefore registered once and ends up last in the list.
    return ToolkitComponentRegistrations.all().filterNot { it.clazz == Transform::class } +
        listOf(
            ComponentRegistration(
                Transform::class,
                Transform.Companion,
                SendRate.LOW,
            )
        )
  }

  override fun onSpatialShutdown() {
    // Clears the scene texture cache kept by Material when the runtime shuts down.
    Material.clearSceneTextureCache()
  }

  /**
   * Returns the entity's stored T if the data model has one; otherwise it builds one with
   * constructor, sets it on the entity and returns the new instance. The read borrows a pooled
   * object for the entity id, and a null from tryReadIntoComponent counts as absent.
   * requireNotNull throws IllegalArgumentException when EntityContext has no component manager.
   */
  @Suppress("UNCHECKED_CAST")
  private inline fun <reified T : ComponentBase> Entity.getOrCreateComponent(
      constructor: () -> T
  ): T {
    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentId = componentManager.typeID(T::class)
    tryReadIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id), componentId)?.let {
      return it as T
    }
    return constructor().also { setComponent(it) }
  }

  /**
   * Works like getOrCreateComponent but never creates. A missing T throws a RuntimeException whose
   * message names the class, the entity id, the caller's context string and the entity's string
   * form, so mesh creation stops instead of falling back to defaults.
   */
  @Suppress("UNCHECKED_CAST")
  private inline fun <reified T : ComponentBase> Entity.requireComponentForMesh(
      context: String
  ): T {
    val componentClassName = T::class.qualifiedName
    val errorMessage =
        "component [$componentClassName] not found for entity $id during $context." +
            " Entity $id requires component $componentClassName to be set on the same entity." +
            " Make sure component ${T::class.qualifiedName} is set on the entity before the next" +
            " system tick. Entity Log: ${this@requireComponentForMesh}"

    val componentManager = requireNotNull(EntityContext.getComponentManager())
    val componentId = componentManager.typeID(T::class)
    return (tryReadIntoComponent(dataModel.getOrCreatePool(T::class).borrow(id), componentId)
        ?: throw RuntimeException(errorMessage)) as T
  }

  /**
   * Builds a thin slab centred on x and z, with its top face at y = 0 and extending 0.1 down. For
   * example, width 2 and depth 4 give x from -1 to 1 and z from -2 to 2.
   */
  private fun createPlaneMesh(entity: Entity, ctx: Context): SceneMesh {
    val plane = entity.requireComponentForMesh<Plane>("Plane mesh creation")
    val material = entity.getOrCreateComponent { Material() }
    val mesh =
        SceneMesh.box(
            -plane.width / 2f,
            -0.1f,
            -plane.depth / 2f,
            plane.width / 2f,
            0f,
            plane.depth / 2f,
            material.generateSceneMaterial(entity, ctx),
        )
    // Both components are recycled only after the mesh call, which is the last place their values
    // are read.
    plane.recycle()
    material.recycle()
    return mesh
  }

  private fun createSphereMesh(entity: Entity, ctx: Context): SceneMesh {
    val sphere = entity.requireComponentForMesh<Sphere>("Sphere mesh creation")
    val material = entity.getOrCreateComponent { Material() }
    val mesh = SceneMesh.sphere(sphere.radius, material.generateSceneMaterial(entity, ctx))
    sphere.recycle()
    material.recycle()
    return mesh
  }

  /**
   * Needs no shape component: the size arguments are fixed, and only Material is read or created.
   */
  private fun createAxisMesh(entity: Entity, ctx: Context): SceneMesh {
    val material = entity.getOrCreateComponent { Material() }
    val mesh = SceneMesh.axis(1f, 0.1f, material.generateSceneMaterial(entity, ctx))
    material.recycle()

    return mesh
  }

  /**
   * Passes the min and max corners straight through, so unlike the plane the box is not centred.
   * For example, min (0,0,0) and max (1,2,3) span exactly those coordinates.
   */
  private fun createBoxMesh(entity: Entity, ctx: Context): SceneMesh {
    val box = entity.requireComponentForMesh<Box>("Box mesh creation")
    val minVector = box.min
    val maxVector = box.max
    val material = entity.getOrCreateComponent { Material() }
    val mesh =
        SceneMesh.box(
            minVector.x,
            minVector.y,
            minVector.z,
            maxVector.x,
            maxVector.y,
            maxVector.z,
            material.generateSceneMaterial(entity, ctx),
        )
    box.recycle()
    material.recycle()
    return mesh
  }

  /**
   * Sets the z of both corners to 0, so the quad always lies in the z = 0 plane whatever z values
   * Quad stores.
   */
  private fun createQuadMesh(entity: Entity, ctx: Context): SceneMesh {
    val quad = entity.requireComponentForMesh<Quad>("Quad mesh creation")
    val minVector = quad.min
    val maxVector = quad.max
    val material = entity.getOrCreateComponent { Material() }
    val mesh =
        SceneMesh.quad(
            Vector3(minVector.x, minVector.y, 0f),
            Vector3(maxVector.x, maxVector.y, 0f),
            material.generateSceneMaterial(entity, ctx),
        )
    quad.recycle()
    material.recycle()
    return mesh
  }

  /**
   * Passes the min and max vectors whole, together with the corner radius, instead of splitting
   * them into coordinates.
   */
  private fun createRoundedBoxMesh(entity: Entity, ctx: Context): SceneMesh {
    val roundedBox = entity.requireComponentForMesh<RoundedBox>("RoundedBox mesh creation")
    val minVector = roundedBox.min
    val maxVector = roundedBox.max
    val radius = roundedBox.radius
    val material = entity.getOrCreateComponent { Material() }
    val mesh =
        SceneMesh.roundedBox(
            minVector,
            maxVector,
            radius,
            material.generateSceneMaterial(entity, ctx),
        )
    roundedBox.recycle()
    material.recycle()
    return mesh
  }

  private fun createDomeMesh(entity: Entity, ctx: Context): SceneMesh {
    val dome = entity.requireComponentForMesh<Dome>("Dome mesh creation")
    val material = entity.getOrCreateComponent { Material() }
    val mesh = SceneMesh.dome(dome.radius, material.generateSceneMaterial(entity, ctx))
    dome.recycle()
    material.recycle()
    return mesh
  }

  /**
   * Like the axis mesh, takes no shape component, and its size argument is fixed.
   */
  private fun createSkyBoxMesh(entity: Entity, ctx: Context): SceneMesh {
    val material = entity.getOrCreateComponent { Material() }
    val mesh = SceneMesh.skybox(950f, material.generateSceneMaterial(entity, ctx))
    material.recycle()
    return mesh
  }
}
