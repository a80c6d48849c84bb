package com.meta.spatial.uiset.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Color scheme for the spatial UI set. The factories in SpatialColorSchemes.kt set the scheme's
 * roles; the widget colors below default to those roles.
 */
data class SpatialColorScheme(
    val panelMain: Brush,
    val panelMainBorder: Brush,
    val panelContainer: Color,
    val panelContainerOutline: Color,
    val panelOnContainer: Color,
    val panelOnContainerOutline: Color,
    val destructive: Color,
    val onDestructive: Color,
    val destructiveContainer: Color,
    val onDestructiveContainer: Color,
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val onSecondary: Color,
    val secondaryContainer: Color,
    val blue: Color,
    val green: Color,
    val red: Color,
    val shadow: Color,
    val overlay: Color,
    val outline: Color,
    val outlineVariant: Color,
    /** Panel background */
    val panel: Brush = panelMain,
    /** Dialog background */
    val dialog: Brush = panelMain,
    /** Menu background */
    val menu: Color = panelContainer,
    /** SideNavBar background */
    val sideNavBackground: Color = panelContainer,
    /** Primary button background */
    val primaryButton: Color = primary,
    /** Secondary button background */
    val secondaryButton: Color = secondaryContainer,
    /** Negative button background */
    val negativeButton: Color = destructive,
    /** Control button background */
    val controlButton: Color = onPrimaryContainer,
    /** Secondary control button background */
    val secondaryControlButton: Color = onSecondary,
    /** Secondary control background */
    val secondaryControlBackground: Color = secondaryContainer,
    /** Primary alpha background */
    val primaryAlphaBackground: Color = panelOnContainer,
    /** Secondary alpha background */
    val secondaryAlphaBackground: Color = onPrimary,
    /** Placeholder background */
    val placeholder: Color = onPrimary,
    /** Primary opaque button background */
    val primaryOpaqueButton: Color = onPrimaryContainer,
    /** Secondary opaque button background */
    val secondaryOpaqueButton: Color = secondary,
    /** Hover state background */
    val hover: Color = onSecondary,
    /** Pressed state background */
    val pressed: Color = primaryContainer,
    /** Active state background */
    val active: Color = blue,
    /** Positive background */
    val positive: Color = green,
    /** Negative background */
    val negative: Color = red,
    /** Background color for a progressBar shown on top of media */
    val progressBarOnMedia: Color = shadow,
    /** Progress color for a progressBar shown on top of media */
    val progressOnMedia: Color = overlay,
    /** Background color for a progressBar shown on top of a normal background */
    val progressBarOnBackground: Color = outline,
    /** Progress color for a progressBar shown on top of a normal background */
    val progressOnBackground: Color = outlineVariant,
)
