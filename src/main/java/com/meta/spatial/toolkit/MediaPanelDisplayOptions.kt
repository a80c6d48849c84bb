package com.meta.spatial.toolkit

/** Marks display options that a media panel ([MediaPanelSettings]) accepts. */
interface MediaPanelDisplayOptions : PanelConfigOptionsModifier
