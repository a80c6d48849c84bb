/*
 * Bundles a component factory with its name, type id and optional companion.
 */
package com.meta.spatial.core

class ComponentInfo(
  val factory: () -> ComponentBase,
  val name: String,
  val typeID: Int,
  val companion: ComponentCompanion? = null,
)
