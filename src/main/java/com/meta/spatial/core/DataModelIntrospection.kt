/*
 * Publishes four debug gauges under /aether/datamodel/listeners, each reading a listener count
 * from the given DataModel whenever its reader runs. Each node is registered in its own try block,
 * and an IllegalStateException from register is swallowed. The returned list therefore holds
 * handles only for the nodes this call registered and can be empty.
 * DataModelStatsIntrospection.ensureRegistered is called first, whether or not any gauge
 * registers.
 */
package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility

/**
 * Registers introspection for DataModel internals.
 *
 * @param dm The DataModel instance to introspect
 * @return List of registration handles for cleanup
 */
fun registerDataModelListenerIntrospection(dm: DataModel): List<Handle> {
  DataModelStatsIntrospection.ensureRegistered()

  // Only successful registrations are added, so a caller releasing these handles touches only its
  // own nodes.
  val handles = mutableListOf<Handle>()

  try {
    // When a path already exists, this call skips it, and that gauge keeps reading whichever
    // DataModel first registered it.
    handles.add(
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/listeners/attribute_count",
                type = NodeType.Gauge,
                visibility = Visibility.Debug,
                description = "Registered attribute listeners",
                reader = { Value.LongValue(dm.attributeListenerCount()) },
                unit = "count",
            )
        )
    )
  } catch (e: IllegalStateException) {
    // Already registered
  }

  try {
    handles.add(
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/listeners/component_count",
                type = NodeType.Gauge,
                visibility = Visibility.Debug,
                description = "Registered component listeners",
                reader = { Value.LongValue(dm.componentListenerCount()) },
                unit = "count",
            )
        )
    )
  } catch (e: IllegalStateException) {
    // Already registered
  }

  try {
    handles.add(
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/listeners/event_entity_count",
                type = NodeType.Gauge,
                visibility = Visibility.Debug,
                description = "Entities with event listeners",
                reader = { Value.LongValue(dm.eventListenerEntityCount()) },
                unit = "count",
            )
        )
    )
  } catch (e: IllegalStateException) {
    // Already registered
  }

  try {
    handles.add(
        IntrospectionRegistry.register(
            Node(
                path = "/aether/datamodel/listeners/delete_count",
                type = NodeType.Gauge,
                visibility = Visibility.Debug,
                description = "Registered delete listeners",
                reader = { Value.LongValue(dm.deleteListenerCount()) },
                unit = "count",
            )
        )
    )
  } catch (e: IllegalStateException) {
    // Already registered
  }

  // The list may be shorter than four, or empty, if some paths were already registered.
  return handles
}
