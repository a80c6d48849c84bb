package com.meta.spatial.isdk.handles

/**
 * Centralized animation and geometry constants for panel edge visual feedback.
 *
 * These constants control all timing, thresholds, and geometry values for
 * hover/grab interactions on panel edges.
 *
 * ## Animation Summary
 * | State | Alpha | Radius | Duration |
 * |-------|-------|--------|----------|
 * | Hidden | 0.0 | - | - |
 * | Hovered | 0.55 | 0.095 | fade in 0.2s |
 * | Grabbed | 1.0 | 0.12 | expand 0.1s |
 * | Released (hover exit) | 0.0 | - | fade out 0.1s |
 * | Released (hover) | 0.55 | 0.095 | contract 0.1s |
 */
public object IsdkPanelHandleConstants {

  // Alpha values (0.0 = transparent, 1.0 = opaque)
  public const val ALPHA_HIDDEN: Float = 0f
  /**
   * ALPHA_HIDDEN is the default alpha in GrabbedVisualState, so a new state starts invisible. It
   * then fades in to 0.55 on hover and rises to 1.0 on grab.
   */
  public const val ALPHA_HOVERED: Float = 0.55f // Semi-transparent white circle
  public const val ALPHA_GRABBED: Float = 1f // Fully visible

  // Radius values
  public const val INNER_RADIUS: Float = 0f // Solid fill from center
  /**
   * This is also the default outer radius, so a handle appearing from hidden is already at hover
   * size. Grabbing expands it by 0.025, from 0.095 to 0.12.
   */
  public const val OUTER_RADIUS_HOVER: Float = 0.095f // Compact circle when hovered
  public const val OUTER_RADIUS_GRAB: Float = 0.12f // Expanded circle when grabbed

  // Animation durations (in seconds for easy UX tuning)
  public const val FADE_IN_DURATION_SECONDS: Float = 0.2f // Alpha fade in
  /**
   * Fade-out takes half as long as the 0.2s fade-in, so the handle leaves faster than it appears.
   * These durations are in seconds, while evaluateAnimation receives Long timestamps.
   */
  public const val FADE_OUT_DURATION_SECONDS: Float = 0.1f // Alpha fade out
  public const val RADIUS_EXPAND_DURATION_SECONDS: Float = 0.1f // Radius expand
  public const val RADIUS_CONTRACT_DURATION_SECONDS: Float = 0.1f // Radius contract

  /**
   * Grabbed handle delay when starting from hidden (zero alpha) to debounce accidental grabs when
   * pointer enters the hidden mesh but releases immediately. Must be shorter than
   * FADE_IN_DURATION_SECONDS.
   */
  public const val DELAY_GRAB_HANDLE_FROM_ZERO_SECONDS: Float = 0.1f

  /** Duration to show grabbed state even if released immediately, so users see the grab effect. */
  public const val GRAB_VISUAL_DWELL_SECONDS: Float = 0.15f

  /** Grab border thickness. Small thin line on panel edge */
  public const val GRAB_BORDER_THICKNESS: Float = 0.0025f // 2.5mm

  /**
   * Grab border outset distance. Grab border sits between, panel with gap does not touch panel and
   * there isnt a line edge between panel edge and grab border.
   */
  public const val GRAB_BORDER_OUTSET: Float = 0.02f // 2cm

  /** Resize corner grab L-shape thickness. */
  public const val RESIZE_CORNER_GRAB_THICKNESS: Float = 0.0033f // 3.3mm (1/2 of 6.6mm)

  /** Resize corner visual leg thickness. */
  public const val RESIZE_CORNER_THICKNESS: Float = 0.004f // 1/2 of 8mm

  /** Resize corner inner radius. */
  public const val RESIZE_CORNER_INNER_RADIUS: Float = 0.035f

  /** Resize corner edge insets (how far from panel edges the corner extends). */
  public const val RESIZE_CORNER_INSET: Float = 0.015f

  /** Inset used by the resize fade while grabbed. */
  public const val GRAB_RESIZE_FADE_INSET: Float = 0.04f
}
