package com.meta.spatial.runtime

/**
 * Alpha modes are a legacy setting for configuring the blending mode of materials. In general you
 * should use [BlendMode].
 *
 * Special Care for [MASKED] and [PREMULTIPLIED] must be exercised as the former requires a color
 * buffer which is costly, or for compression methods which do not support [PREMULTIPLIED].
 */
public enum class AlphaMode(public val mode: Int) {
  /** Meshes will be depth tested, writeable, and fully opaque. */
  OPAQUE(0),

  /** Meshes will be depth tested, not writeable, and alpha blended. */
  TRANSLUCENT(1),

  /**
   * Meshes will be depth tested, writeable, and alpha discarded based on alpha tested value.
   *
   * Note on performance: Masked AlphaModes require a color buffer attached to your swap chain.
   * Depending on your use case, this can be costly to maintain. Alternatively multi-pass rendering
   * and depth buffers, other scene knowledge can be used for non-color buffer based alternatives.
   */
  MASKED(2),

  /** Meshes will be depth tested, not writeable, and adds the pixel values to the framebuffer. */
  ADDITIVE(3),

  /** Meshes will not be depth tested or writeable. */
  NONE(4),

  /** Same as [OPAQUE], but renders post-translucent. */
  TRANSLUCENT_POST(5),

  /**
   * Meshes will be depth tested, writeable, with alpha baked into the texture cutting geometry.
   *
   * All other visual effects desired should be applied on top of this mode. Alpha baked into the
   * textures in the shader such as multiplicative color tint, colored blending, and texture blends
   * are not guaranteed to have the same visual outcome as the desired effect.
   *
   * Note on performance: No sorting will be done. An additional pixel warp may be done to enable
   * higher fidelity edges.
   */
  HOLE_PUNCH(6),

  /**
   * Same as [TRANSLUCENT], but always renders post-opaque.
   *
   * Note: A pixel warp may be done to enable higher fidelity edges.
   */
  TRANSLUCENT_HOLE_PUNCH(7),

  /**
   * Same as [MASKED], but if the requisite color buffer happens to exist on your swap chain, the
   * color buffer will have the mask applied, but the depth will not let anything behind occlude.
   *
   * Note: A pixel warp may be done to enable higher fidelity edges.
   */
  MASKED_HOLE_PUNCH(8),

  /**
   * Meshes will be depth tested, WILL BE writeable, and use premultiplied transparency blending.
   * Note that depth-based transparency is not supported and thus is not orderable. Overlapping
   * transparent pixels may still output drastically differently between frames. Developers must
   * consider these limitations.
   */
  PREMULTIPLIED(9);

  /**
   * These numbers do not match BlendMode. ADDITIVE is 3 here but 2 there, so never convert between
   * the two enums by numeric value.
   */
  public companion object {
    /**
     * Built once from values(). associateBy keeps the last entry for a repeated key, so every mode
     * value must stay unique or fromInt silently returns the wrong entry.
     */
    private val map: Map<Int, AlphaMode> = values().associateBy(AlphaMode::mode)
    /**
     * Inverse of mode: fromInt(9) returns PREMULTIPLIED. Any value outside 0..9, such as -1 or 10,
     * throws IllegalArgumentException with no message.
     */
    public fun fromInt(mode: Int): AlphaMode = map[mode] ?: throw IllegalArgumentException()
  }
}
