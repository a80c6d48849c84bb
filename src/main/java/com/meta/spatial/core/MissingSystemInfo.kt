/*
 * Records a set of missing dependency edges and whether they are required.
 */
package com.meta.spatial.core

internal data class MissingSystemInfo(var missingEdges: MutableSet<SystemDependencyConfig>, var isRequired: Boolean)
