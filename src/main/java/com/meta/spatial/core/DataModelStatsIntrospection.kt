/*
 * Publishes the DataModel statistic counters as six debug-visible counter nodes in the
 * IntrospectionRegistry, each under a path beneath /aether/datamodel/stats. Registration happens
 * in the object's initializer, so it runs once, the first time the object is touched;
 * ensureRegistered does nothing itself and exists only to force that first touch. Each node holds
 * a reader lambda rather than a snapshot, so every read fetches the current value of the matching
 * global counter.
 */
package com.meta.spatial.core

import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility

object DataModelStatsIntrospection {
  /** Forces static initialization so introspection nodes are registered. */
  fun ensureRegistered() = Unit

  /**
   * The unsigned counters go through toLong, which keeps the bit pattern, so a count above
   * Long.MAX_VALUE would read back as a negative number.
   */
  init {
    // Register DataModel stats as debug-visible counters
    IntrospectionRegistry.register(
        Node(
            path = "/aether/datamodel/stats/component_gets",
            type = NodeType.Counter,
            visibility = Visibility.Debug,
            description = "Component get operations",
            unit = "count",
            reader = { Value.LongValue(DM_Stats_ComponentGets.toLong()) }))

    IntrospectionRegistry.register(
        Node(
            path = "/aether/datamodel/stats/component_sets",
            type = NodeType.Counter,
            visibility = Visibility.Debug,
            description = "Component set operations",
            unit = "count",
            reader = { Value.LongValue(DM_Stats_ComponentSets.toLong()) }))

    IntrospectionRegistry.register(
        Node(
            path = "/aether/datamodel/stats/component_set_skips",
            type = NodeType.Counter,
            visibility = Visibility.Debug,
            description = "Component set skips (no change)",
            unit = "count",
            reader = { Value.LongValue(DM_Stats_ComponentSetSkips.toLong()) }))

    IntrospectionRegistry.register(
        Node(
            path = "/aether/datamodel/stats/cache_checks",
            type = NodeType.Counter,
            visibility = Visibility.Debug,
            description = "Component cache checks",
            unit = "count",
            reader = { Value.LongValue(DM_Stats_ComponentCacheChecks.toLong()) }))

    IntrospectionRegistry.register(
        Node(
            path = "/aether/datamodel/stats/cache_hits",
            type = NodeType.Counter,
            visibility = Visibility.Debug,
            description = "Component cache hits",
            unit = "count",
            reader = { Value.LongValue(DM_Stats_ComponentCacheSuccess.toLong()) }))

    // The reset count is already a signed Long, so its reader passes it through with no
    // conversion.
    IntrospectionRegistry.register(
        Node(
            path = "/aether/datamodel/stats/reset_count",
            type = NodeType.Counter,
            visibility = Visibility.Debug,
            description = "DataModel reset count",
            unit = "count",
            reader = { Value.LongValue(DM_Stats_Reset_Count) }))
  }
}
