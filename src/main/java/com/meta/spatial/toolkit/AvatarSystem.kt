package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.Entity
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.SystemDependencies
import com.meta.spatial.core.SystemDependencyConfig
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import com.meta.spatial.runtime.GraphicsRuntimeName
import com.meta.spatial.runtime.SortOrder

class AvatarSystem : SystemBase(){
    private val createdUserEntities_ = HashMap<Entity, Entity>()
    private val controllersToFix_ = HashSet<Entity>()
    private var showControllers_ = true
    private var showHands_ = true
    /**
     * Starts true so the first execute visits every Controller entity, not only the changed ones.
     */
    private var dirty_: Boolean = true
    private var useNewControllerTransform: Boolean? = null

    override fun getDependencies(): SystemDependencies {
        return SystemDependencies(
            mutableSetOf(SystemDependencyConfig(PlayerBodyAttachmentSystem::class)),
            mutableSetOf(SystemDependencyConfig(MeshCreationSystem::class))
        )
    }

    private fun shouldUseNewControllerTransform(): Boolean {
        // Decided once and cached.
        if (useNewControllerTransform == null) {
            useNewControllerTransform = getScene().getRuntimeName() == GraphicsRuntimeName.MHE
        }

        return useNewControllerTransform ?: false
    }

    private fun getLeftControllerTransform(): Transform {
        return if (shouldUseNewControllerTransform()) {
            // Under MHE, left and right mirror each other in x offset (-0.006 vs 0.006) and in the
            // second angle (174 vs -174). Other runtimes give both hands the same pose.
            Transform(Pose(Vector3(-0.006f, -0.03f, -0.04f), Quaternion(62f, 174f, 0f)))
        } else {
            Transform(Pose(Vector3(0f, -0.025f, -0.1f), Quaternion(55f, 180f, 0f)))
        }
    }

    private fun getRightControllerTransform(): Transform {
        return if (shouldUseNewControllerTransform()) {
            Transform(Pose(Vector3(0.006f, -0.03f, -0.04f), Quaternion(62f, -174f, 0f)))
        } else {
            Transform(Pose(Vector3(0f, -0.025f, -0.1f), Quaternion(55f, 180f, 0f)))
        }
    }

    override fun execute() {
        Query.where { changed(AvatarAttachment.id) }.eval().forEach { entity ->
            if (entity.isLocal()) {
                val attachment = entity.getComponent<AvatarAttachment>()

                if (attachment.type == "eye_gaze") {
                    // Skip eye gaze
                    attachment.recycle()
                    return@forEach
                }

                // The root is created before the type is checked, so an unrecognised type still
                // gets a bare child that carries only its parent and name.
                val userRoot =
                    Entity.create(
                        listOf(
                            TransformParent(entity),
                            Named(attachment.type),
                        )
                    )

                createdUserEntities_[entity]?.destroy()
                createdUserEntities_[entity] = userRoot

                when (attachment.type) {
                    "head" -> {
                        val d = 0.055f
                        val w = 0.075f
                        val h = 0.18f
                        // The box spans x ±0.075, y from -0.01 up to 0.18 and z ±0.055, so it
                        // rises from the attachment point. CREATOR_ONLY_INVISIBLE hides it from
                        // its own creator.
                        userRoot.setComponents(
                            listOf(
                                Transform(),
                                Mesh(Uri.parse("mesh://box"), hittable = MeshCollision.NoCollision),
                                Box(Vector3(-w, -0.01f, -d), Vector3(w, h, d)),
                                CreatorVisibility(CreatorVisibilityState.CREATOR_ONLY_INVISIBLE),
                            )
                        )
                    }
                    "body" -> {
                        val d = 0.08f
                        val w = 0.15f
                        val h = 0.5f
                        // Unlike the head, this box hangs downward, with y running from -0.5 up to
                        // 0.
                        userRoot.setComponents(
                            listOf(
                                Transform(),
                                Mesh(Uri.parse("mesh://box"), hittable = MeshCollision.NoCollision),
                                Box(Vector3(-w, -h, -d), Vector3(w, 0f, d)),
                                CreatorVisibility(CreatorVisibilityState.CREATOR_ONLY_INVISIBLE),
                            )
                        )
                    }
                    "left_controller" -> {
                        userRoot.setComponents(
                            listOf(
                                getLeftControllerTransform(),
                                Mesh(Uri.parse("gfx:///model_fb/controller/left"), hittable = MeshCollision.NoCollision),
                            )
                        )
                        val controller = entity.tryGetComponent<Controller>()
                        if (controller != null) {
                            userRoot.setComponent(Visible(controller.isActive && showControllers_))
                        }
                        controllersToFix_.add(userRoot)
                    }
                    "right_controller" -> {
                        userRoot.setComponents(
                            listOf(
                                getRightControllerTransform(),
                                Mesh(Uri.parse("gfx:///model_fb/controller/right"), hittable = MeshCollision.NoCollision),
                            )
                        )
                        val controller = entity.tryGetComponent<Controller>()
                        if (controller != null) {
                            userRoot.setComponent(Visible(controller.isActive && showControllers_))
                        }
                        controllersToFix_.add(userRoot)
                    }
                }
                attachment.recycle()
            }
        }

        // While dirty, every Controller entity is rechecked so that new flag values reach all of
        // them. Otherwise only the changed ones are rechecked.
        val query = if (dirty_) Query.where { has(Controller.id) } else Query.where { changed(Controller.id) }
        query.eval().forEach { entity ->
            val controller = entity.getComponent<Controller>()

            createdUserEntities_[entity]?.tryGetComponent<Visible>()?.let {
                createdUserEntities_[entity]?.setComponent(Visible(controller.isActive && showControllers_))
            }

            if (entity.isLocal()) {
                entity.tryGetComponent<AvatarAttachment>()?.let {
                    val isVisible = entity.tryGetComponent<Visible>()

                    val shouldShowBasedOnType = when (it.type) {
                        "left_controller", "right_controller" -> showControllers_
                        "left_hand", "right_hand" -> showHands_
                        else -> {
                            // This skips the rest of the work for this entity only, so attachments
                            // that are neither controllers nor hands keep whatever visibility they
                            // have.
                            return@forEach
                        }
                    }

                    // This is true when the entity has no Visible, because null compared with
                    // false counts as a difference, or when the stored value differs. For example,
                    // Visible(true) with show=true is skipped, and a missing Visible with
                    // show=false is written.
                    if (isVisible?.let { it.isVisible != shouldShowBasedOnType } != false) {
                        entity.setComponent(Visible(shouldShowBasedOnType))
                    }
                }
            }
        }
        // This is cleared only after the full pass, so later frames handle only changed
        // controllers until a setter marks it dirty again.
        dirty_ = false

        // Hide the battery indicator on controller meshes once their scene objects are ready
        controllersToFix_.removeIf { entity ->
            val sceneObject =
                (systemManager.findSystem<SceneObjectSystem>() as SceneObjectSystem)
                    .getSceneObject(entity)
                    ?.getNow(null)
            // Returning true drops the entity from the queue. It stays queued while getNow still
            // yields no scene object.
            if (sceneObject != null) {
                val mesh = sceneObject.mesh
                val materials = sceneObject.getMaterials()
                // Even when the mesh or materials are missing, the entity is still dropped below
                // without being treated.
                if (mesh != null && materials != null) {

                    materials.indices.forEach { index ->
                        if (mesh.getMaterialName(index).contains("batteryIndicator", ignoreCase = true)) {
                            try {
                                // A masked sort order and an all-zero albedo factor are applied,
                                // so the indicator no longer shows its colour.
                                materials[index].setSortOrder(SortOrder.MASKED)
                                materials[index].setAttribute("alphaParams", Vector4(1f, 1f, 0f, 0f))
                                materials[index].setAttribute("albedoFactor", Vector4(0f, 0f, 0f, 0f))
                            } catch (_: Exception) {
                                // A failure skips only the remaining steps for this material. The
                                // entity is still removed from the queue.
                                return@forEach
                            }
                        }
                    }
                }
                true
            } else {
                false
            }
        }
    }

    override fun delete(entity: Entity) {
        val entityToDelete = createdUserEntities_.remove(entity)
        if (entityToDelete != null) {
            controllersToFix_.remove(entityToDelete)
            entityToDelete.destroy()
        }
    }

    fun setShowControllers(showControllers: Boolean = true) {
        // The flag becomes set only when the value really changes, and it stays set if already
        // set, so repeated identical calls don't force extra full passes.
        dirty_ = dirty_ || showControllers_ != showControllers
        showControllers_ = showControllers
    }

    fun setShowHands(showHands: Boolean = true) {
        dirty_ = dirty_ || showHands_ != showHands
        showHands_ = showHands
    }

    fun getShowControllers(): Boolean {
        return showControllers_
    }

    fun getShowHands(): Boolean {
        return showHands_
    }
}
