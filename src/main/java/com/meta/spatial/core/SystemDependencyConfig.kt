package com.meta.spatial.core

import kotlin.reflect.KClass

/**
 * Specifies parameters of a dependency between two systems.
 *
 * @property[clazz] The system that is depended on.
 * @property[isRequired] If `true`, the dependency is required (when the user registers a system
 *   A that depends on system B, then system B must also be registered). Otherwise the dependency
 *   is optional.
 */
public data class SystemDependencyConfig(val clazz: KClass<out SystemBase>, val isRequired: Boolean = true)
