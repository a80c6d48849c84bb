/*
 * Lists each toolkit component class paired with its companion object, every entry at
 * SendRate.DEFAULT, for a caller to hand to the core runtime. ToolkitFeature.componentsToRegister
 * takes this list as its base, removes the Transform entry and appends Transform again at
 * SendRate.LOW. Through that path, a send rate changed here for Transform has no effect. The
 * object holds no state, and its one function does nothing but build the list.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.ComponentRegistration
import com.meta.spatial.core.SendRate

/** Registers all component types required by the toolkit. */
object ToolkitComponentRegistrations {
  /**
   * Builds a new list on every call, so callers may filter or concatenate the result without
   * touching shared data. Each second argument is a class name used as an expression, which in
   * Kotlin resolves to that class's companion object. Entries are in alphabetical order by class
   * name. A new component needs its own line here to be registered through this function.
   */
  fun all(): List<ComponentRegistration> =
      listOf(
          ComponentRegistration(Animated::class, Animated, SendRate.DEFAULT),
          ComponentRegistration(Audio::class, Audio, SendRate.DEFAULT),
          ComponentRegistration(AvatarAttachment::class, AvatarAttachment, SendRate.DEFAULT),
          ComponentRegistration(AvatarBody::class, AvatarBody, SendRate.DEFAULT),
          ComponentRegistration(BlendedAnimation::class, BlendedAnimation, SendRate.DEFAULT),
          ComponentRegistration(Box::class, Box, SendRate.DEFAULT),
          ComponentRegistration(Controller::class, Controller, SendRate.DEFAULT),
          ComponentRegistration(CreatorVisibility::class, CreatorVisibility, SendRate.DEFAULT),
          ComponentRegistration(Dome::class, Dome, SendRate.DEFAULT),
          ComponentRegistration(Followable::class, Followable, SendRate.DEFAULT),
          ComponentRegistration(GLXF::class, GLXF, SendRate.DEFAULT),
          ComponentRegistration(GLXFRoot::class, GLXFRoot, SendRate.DEFAULT),
          ComponentRegistration(Grabbable::class, Grabbable, SendRate.DEFAULT),
          ComponentRegistration(Hittable::class, Hittable, SendRate.DEFAULT),
          ComponentRegistration(InteractivityInput::class, InteractivityInput, SendRate.DEFAULT),
          ComponentRegistration(Light::class, Light, SendRate.DEFAULT),
          ComponentRegistration(Material::class, Material, SendRate.DEFAULT),
          ComponentRegistration(Mesh::class, Mesh, SendRate.DEFAULT),
          ComponentRegistration(
              MeshMaterialOverrides::class, MeshMaterialOverrides, SendRate.DEFAULT),
          ComponentRegistration(Microgestures::class, Microgestures, SendRate.DEFAULT),
          ComponentRegistration(Named::class, Named, SendRate.DEFAULT),
          ComponentRegistration(Panel::class, Panel, SendRate.DEFAULT),
          ComponentRegistration(PanelClickState::class, PanelClickState, SendRate.DEFAULT),
          ComponentRegistration(PanelDimensions::class, PanelDimensions, SendRate.DEFAULT),
          ComponentRegistration(Plane::class, Plane, SendRate.DEFAULT),
          ComponentRegistration(ProjectionLight::class, ProjectionLight, SendRate.DEFAULT),
          ComponentRegistration(Quad::class, Quad, SendRate.DEFAULT),
          ComponentRegistration(RoundedBox::class, RoundedBox, SendRate.DEFAULT),
          ComponentRegistration(Scale::class, Scale, SendRate.DEFAULT),
          ComponentRegistration(ScenePlane::class, ScenePlane, SendRate.DEFAULT),
          ComponentRegistration(SceneVolume::class, SceneVolume, SendRate.DEFAULT),
          ComponentRegistration(Sphere::class, Sphere, SendRate.DEFAULT),
          ComponentRegistration(SupportsLocomotion::class, SupportsLocomotion, SendRate.DEFAULT),
          ComponentRegistration(Transform::class, Transform, SendRate.DEFAULT),
          ComponentRegistration(TransformParent::class, TransformParent, SendRate.DEFAULT),
          ComponentRegistration(VisibilityState::class, VisibilityState, SendRate.DEFAULT),
          ComponentRegistration(Visible::class, Visible, SendRate.DEFAULT),
      )
}
