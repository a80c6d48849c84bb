/*
 * Groups a system graph, one system class and the dependency set to add for that class.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

internal data class SystemDependenciesToAddInfo(
    val systemGraph: MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>,
    val clazz: KClass<out SystemBase>,
    val dependencySet: Set<SystemDependencyConfig>,
)
