package com.meta.spatial.toolkit

/** Marks display options that a UI panel ([UIPanelSettings]) accepts. */
interface UIPanelDisplayOptions : PanelConfigOptionsModifier
