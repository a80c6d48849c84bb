package com.meta.spatial.runtime

/**
 * From ADDITIVE onward, the numbers differ from AlphaMode: ADDITIVE is 2 here versus 3 there, and
 * NONE is 3 versus 4. Unlike AlphaMode, this enum has no fromInt lookup.
 */
public enum class BlendMode(public val mode: Int) {
  /** Meshes will be depth tested, writeable, and fully opaque. */
  OPAQUE(0),
  /** Meshes will be depth tested, not writeable, and alpha blended. */
  TRANSLUCENT(1),
  /** Meshes will be depth tested, not writeable, and adds the pixel values to the framebuffer. */
  ADDITIVE(2),
  /** Meshes will not be depth tested or writeable. */
  NONE(3),
  /**
   * Meshes will be depth tested, writeable, with alpha baked into the texture cutting geometry. All
   * other visual effects desired should be applied on top of this mode. Alpha baked into the
   * textures in the shader such as multiplicative color tint, colored blending, and texture blends
   * are not guaranteed to have the same visual outcome as the desired effect.
   *
   * Note: No sorting will be done. An additional pixel warp will be done to enable higher fidelity
   * edges. Note: Composition layers predicted display time has no influence on mesh visibility.
   */
  DEPTH_TRANSITION_CUTAWAY(4),
  /** Same as [TRANSLUCENT], but always renders post-opaque. */
  LAYER_TINT(5)
}
