package com.meta.spatial.uiset.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Color scheme for the spatial UI set */
data class SpatialColorScheme(
    /** Panel background */
    val panel: Brush,
    /** Dialog background */
    val dialog: Brush,
    /** Menu background */
    val menu: Color,
    /** SideNavBar background */
    val sideNavBackground: Color,
    /** Primary button background */
    val primaryButton: Color,
    /** Secondary button background */
    val secondaryButton: Color,
    /** Negative button background */
    val negativeButton: Color,
    /** Control button background */
    val controlButton: Color,
    /** Secondary control button background */
    val secondaryControlButton: Color,
    /** Secondary control background */
    val secondaryControlBackground: Color,
    /** Primary alpha background */
    val primaryAlphaBackground: Color,
    /** Secondary alpha background */
    val secondaryAlphaBackground: Color,
    /** Placeholder background */
    val placeholder: Color,
    /** Primary opaque button background */
    val primaryOpaqueButton: Color,
    /** Secondary opaque button background */
    val secondaryOpaqueButton: Color,
    /** Hover state background */
    val hover: Color,
    /** Pressed state background */
    val pressed: Color,
    /** Active state background */
    val active: Color,
    /** Positive background */
    val positive: Color,
    /** Negative background */
    val negative: Color,
    /** Background color for a progressBar shown on top of media */
    val progressBarOnMedia: Color,
    /** Progress color for a progressBar shown on top of media */
    val progressOnMedia: Color,
    /** Background color for a progressBar shown on top of a normal background */
    val progressBarOnBackground: Color,
    /** Progress color for a progressBar shown on top of a normal background */
    val progressOnBackground: Color,
)
