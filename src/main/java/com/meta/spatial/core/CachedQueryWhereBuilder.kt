/*
 * Supplies the has leaf used inside a cached query's where block.
 */
package com.meta.spatial.core

@SpatialSDKExperimentalAPI
class CachedQueryWhereBuilder {
  fun has(vararg componentIds: Int): CachedQueryNode =
      CachedQueryNode.Has(componentIds = componentIds)
}
