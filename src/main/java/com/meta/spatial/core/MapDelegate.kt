/*
 * Gives a component map-style access to the map held by an ExperimentalMapAttribute. Every call
 * first throws if the component is recycled. get, set and remove each take a new value from
 * GlobalLastUpdate.incAndGet(), store it as the attribute's version and copy it to the component's
 * lastMutationVersion, so both look changed after any of these calls. containsKey only reads.
 */
package com.meta.spatial.core

class MapDelegate<KeyT : Any, ValT : Any>(private val component: ComponentBase, private val parent: ExperimentalMapAttribute<KeyT, ValT>) {

    operator fun get(k: KeyT): ValT {
        if (component.recycled) {
            throw RuntimeException("Component recycled")
        }

        // Debug-only warning when DM_Stats_Reset_Count is more than one past the component's
        // creationCount. For example, a creationCount of 5 warns at a count of 7 but not at 6, and
        // a creationCount of 0 never warns.
        if (BuildConfig.DEBUG && component.creationCount > 0 && DM_Stats_Reset_Count - component.creationCount > 1) {
            val category = SpatialLogger.Category.ECS
            if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, category)) {
                SpatialLogger.log(
                    SpatialLogger.Level.WARN,
                    category,
                    "SPATIAL",
                    "Accessing data from an old component in MapDelegate - components are meant to be short lived and not kept between ticks",
                    mapOf(
                        "componentType" to component.javaClass.simpleName,
                        "componentCreationCount" to component.creationCount,
                        "currentResetCount" to DM_Stats_Reset_Count,
                    ),
                )
            }
        }

        // reads also mark the attribute and its component as mutated
        parent.version = GlobalLastUpdate.incAndGet()
        component.lastMutationVersion = parent.version

        // The version is bumped before this lookup, so a missing key still records a mutation
        // before the exception is thrown.
        return parent.map[k]
            ?: throw java.lang.RuntimeException("attribute {$k} is not a map or the key or value type is not correct")
    }

    operator fun set(k: KeyT, v: ValT) {
        if (component.recycled) {
            throw RuntimeException("Component recycled")
        }

        parent.map[k] = v
        parent.version = GlobalLastUpdate.incAndGet()
        component.lastMutationVersion = parent.version
    }

    fun remove(k: KeyT) {
        if (component.recycled) {
            throw RuntimeException("Component recycled")
        }

        parent.map.remove(k)
        parent.version = GlobalLastUpdate.incAndGet()
        component.lastMutationVersion = parent.version
    }

    fun containsKey(k: KeyT): Boolean {
        if (component.recycled) {
            throw RuntimeException("Component recycled")
        }
        return parent.map.containsKey(k)
    }
}
