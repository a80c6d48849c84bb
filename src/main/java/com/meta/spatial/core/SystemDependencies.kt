package com.meta.spatial.core

/**
 * Represents the dependencies of a system.
 *
 * Systems can specify which other systems must run before or after them.
 *
 * @property mustRunBefore A set of [SystemDependencyConfig] that indicates which dependencies must
 *   run before this system.
 * @property mustRunAfter A set of [SystemDependencyConfig] that indicates which dependencies must
 *   run after this system.
 */
data class SystemDependencies(
    val mustRunBefore: Set<SystemDependencyConfig>? = null,
    val mustRunAfter: Set<SystemDependencyConfig>? = null
)
