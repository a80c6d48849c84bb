package com.meta.spatial.toolkit

/** Marks shape options that a UI panel ([UIPanelSettings]) accepts. */
interface UIPanelShapeOptions : PanelConfigOptionsModifier
