package com.meta.spatial.toolkit

/** Marks shape options that a media panel ([MediaPanelSettings]) accepts. */
interface MediaPanelShapeOptions : PanelConfigOptionsModifier
