package com.meta.spatial.toolkit

/** Holds the [SpatialViewModel]s scoped to it, which [viewModels] reuses and adds to. */
interface SpatialViewModelOwner {
  val viewModels: MutableSet<SpatialViewModel>
}
