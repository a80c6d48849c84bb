/*
 * Entry point of a cached-query initializer: where runs the condition block and wraps its node as
 * unfiltered.
 */
package com.meta.spatial.core

@SpatialSDKExperimentalAPI
class CachedQueryBuilder {
  fun where(initializer: CachedQueryWhereBuilder.() -> CachedQueryNode): FilteredCachedQueryNode.Unfiltered {
    val builder = CachedQueryWhereBuilder()
    val queryNode = initializer(builder)
    return FilteredCachedQueryNode.Unfiltered(queryNode)
  }
}
