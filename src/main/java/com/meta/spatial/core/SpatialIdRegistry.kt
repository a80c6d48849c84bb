package com.meta.spatial.core

/**
 * Process-wide lookup for the build-time-assigned component and attribute IDs.
 *
 * Thread safety:
 * The maps are written by [install] and read afterwards. [reset] is intended for tests only.
 */
object SpatialIdRegistry {
  /**
   * These stay null until install runs, so lookups made before then fail with
   * IllegalStateException.
   */
  private var componentIds: Map<String, Int>? = null
  private var attributeIds: Map<String, Int>? = null

  /** Install the maps from the bootstrap. */
  fun install(componentMap: Map<String, Int>, attributeMap: Map<String, Int>) {
    // Both maps are stored by reference, and a later install replaces both.
    componentIds = componentMap
    attributeIds = attributeMap
  }

  /** Look up a component ID by name. */
  fun component(name: String): Int {
    // Copied to a local because a mutable property can't be smart-cast after the null check.
    val map = componentIds
    check(map != null) {
      "SpatialIdRegistry.install(...) was not called before component '$name' was loaded"
    }
    return checkNotNull(map[name]) {
      "No component ID assigned for '$name'. Build-time ID assignment did not see this component's schema."
    }
  }

  /** Look up an attribute ID by class name and property name (key "className.propName"). */
  fun attribute(className: String, propName: String): Int {
    val map = attributeIds
    check(map != null) {
      "SpatialIdRegistry.install(...) was not called before attribute '$className.$propName' was loaded"
    }
    // For example, className "Foo" with propName "bar" gives the key "Foo.bar".
    val key = "$className.$propName"
    return checkNotNull(map[key]) {
      "No attribute ID assigned for '$key'. Build-time ID assignment did not see this attribute's schema."
    }
  }

  /** Test-only reset hook. */
  @SpatialSDKInternalTestingAPI
  fun reset() {
    componentIds = null
    attributeIds = null
  }
}
