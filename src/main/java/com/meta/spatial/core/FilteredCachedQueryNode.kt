/*
 * Pairs a cached query node with optional filter data; Unfiltered.filter runs a FilterBuilder
 * block to produce the Filtered variant.
 */
package com.meta.spatial.core

@SpatialSDKExperimentalAPI
public sealed class FilteredCachedQueryNode {
  public abstract val queryNode: CachedQueryNode
  public abstract val filterData: CachedQueryFilterData?

  public data class Filtered(
      override val queryNode: CachedQueryNode,
      override val filterData: CachedQueryFilterData,
  ) : FilteredCachedQueryNode()

  public data class Unfiltered(override val queryNode: CachedQueryNode) : FilteredCachedQueryNode() {
    override val filterData: CachedQueryFilterData? = null

    public fun filter(initializer: FilterBuilder.() -> FilterNode): Filtered {
      val builder = FilterBuilder()
      // The returned node is not used; fromBuilder gets the builder itself, which tracked each
      // node it created.
      builder.initializer()
      return Filtered(
          queryNode,
          CachedQueryFilterData.fromBuilder(builder),
      )
    }
  }
}
