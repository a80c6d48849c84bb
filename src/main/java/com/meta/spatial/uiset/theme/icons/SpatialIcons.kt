package com.meta.spatial.uiset.theme.icons

/**
 * Icons of the spatial UI set. Each icon is an extension property on a style object, declared in
 * that style's package (for example `theme.icons.regular.search` on [SpatialIcons.Regular]).
 */
object SpatialIcons {
  /** Regular (outlined, 24dp) icons */
  object Regular
}
