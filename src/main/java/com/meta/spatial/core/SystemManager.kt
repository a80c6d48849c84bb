package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility
import com.meta.spatial.runtime.Scene
import kotlin.reflect.KClass

/** Causes all [SystemBase] instances to be executed in a given order each frame loop. */
public class SystemManager {
    public lateinit var scene: Scene
        private set

    private val systemDAG = SystemDAG()
    private var systems: List<SystemBase> = listOf()
    private var unorderedSystems: List<SystemBaseWithLateExecute> = listOf()
    /**
     * Set only by setEarlySystems; execute() throws if it was never called, since lateinit is read
     * before initialization.
     */
    private lateinit var spatialEarlySystems: List<SystemBase>
    /**
     * Set only by setLateSystems; execute() throws if it was never called.
     */
    private lateinit var spatialLateSystems: List<SystemBase>

    /**
     * Starts true so the first sortSystems call builds the ordered lists even with nothing
     * registered.
     */
    private var systemsNeedSorting = true

    /**
     * If registration throws IllegalStateException the handle is null and destroy() skips closing
     * it. The getter reads the current systems list on every query.
     */
    private val registeredCountHandle: Handle? = try {
        IntrospectionRegistry.register(
            Node(
                path = "/aether/systems/_meta/registered_count",
                type = NodeType.Gauge,
                visibility = Visibility.Debug,
                description = "Number of registered systems",
                reader = { Value.LongValue(systems.size.toLong()) },
                unit = "count",
            )
        )
    } catch (e: IllegalStateException) {
        null  // Registration failed; the counter is not exposed.
    }

    /**
     * Registers a [SystemBase] instance to be processed by [SystemManager.execute]. IMPORTANT!
     * Registered systems will be executed based on dependency resolution and registered priority.
     *
     * @param[system] The [SystemBase] instance to be registered.
     */
    public fun registerSystem(system: SystemBase) {
        system.associateSystemManager(this)
        systemDAG.addSystem(system)
        // Registration does not sort; the flag defers ordering to the next sortSystems or execute
        // call.
        systemsNeedSorting = true
    }

    /**
     * Registers a [SystemBase] instance to the EARLY PriorityGroup.
     *
     * @param[system] instance of [SystemBase] to be executed.
     */
    public fun registerEarlySystem(system: SystemBase) {
        system.associateSystemManager(this)
        systemDAG.addSystem(system, PriorityGroup.EARLY)
        systemsNeedSorting = true
    }

    /**
     * Registers a [SystemBase] instance to the LATE PriorityGroup.
     *
     * @param[system] instance of [SystemBase] to be executed.
     */
    public fun registerLateSystem(system: SystemBase) {
        system.associateSystemManager(this)
        systemDAG.addSystem(system, PriorityGroup.LATE)
        systemsNeedSorting = true
    }

    /**
     * Remove a system from the [SystemManager].
     *
     * @param[clazz] The [KClass] of the [SystemBase] instance to remove.
     */
    public fun <T : SystemBase> unregisterSystem(clazz: KClass<T>) {
        val removed = systemDAG.removeSystem(clazz)
        // Re-sorting is requested only when a system was actually removed.
        if (removed) {
            systemsNeedSorting = true
        }
    }

    /**
     * Returns the first system that is an instance of or a subclass of the specified [KClass], if
     * the system has been registered.
     *
     * @param[clazz] The [KClass] of the system to be found.
     * @return The instance of the system (if found), or `null` (otherwise).
     */
    public fun <T : SystemBase> tryFindSystem(clazz: KClass<T>): T? = systemDAG.tryFindSystem(clazz)

    /**
     * Returns the first system that is an instance of or a subclass of the specified [KClass], if
     * the system has been registered.
     *
     * @param[clazz] The [KClass] of the system.
     * @return The instance of the system.
     */
    public fun <T : SystemBase> findSystem(clazz: KClass<T>): T = systemDAG.findSystem(clazz)

    /**
     * Returns the first system that is an instance of or a subclass of the type parameter [T], if
     * the system has been registered.
     *
     * @param[T] The type of the system.
     * @return The instance of the system.
     */
    public inline fun <reified T : SystemBase> tryFindSystem(): T? = tryFindSystem(T::class)

    /**
     * Returns the first system that is an instance of or a subclass of the type parameter [T], if
     * the system has been registered.
     *
     * @param[T] The type of the system.
     * @return The instance of the system.
     */
    public inline fun <reified T : SystemBase> findSystem(): T = findSystem(T::class)

    /**
     * Removes a [SystemBase] instance with the provided type.
     *
     * @param[T] The [SystemBase] type to be removed.
     */
    public inline fun <reified T : SystemBase> unregisterSystem() {
        unregisterSystem(T::class)
    }

    /** Sorts registered systems based in order of dependency. */
    public fun sortSystems() {
        // Sorting is lazy; between changes the cached systems and unorderedSystems lists are
        // reused every frame.
        if (systemsNeedSorting) {
            TraceUtils.beginSection("sortSystems")
            try {
                // The flag is cleared only after both lists are rebuilt. If cycle detection
                // throws, the flag stays true and the next call retries the sort.
                systems = systemDAG.topologicalSortWithCycleDetection()
                unorderedSystems = systemDAG.getUnorderedLateExecuteSystems()
                systemsNeedSorting = false
            } finally {
                TraceUtils.endSection()
            }
        }
    }

    /**
     * Executes the early systems, the registered systems in dependency order, the late-execute
     * hooks and finally the late systems.
     */
    public fun execute() {
        // Phase order is early systems, sorted systems, lateExecute hooks, late systems. Every
        // trace section closes in a finally block, so sections stay balanced when a system throws.
        CpuProfiler.beginFrame()
        TraceUtils.beginSection("SystemManager execute")
        try {
            sortSystems()
            CpuProfiler.markPhase("EarlySystems")
            TraceUtils.beginSection("Early Systems (Spatial SDK specific)")
            try {
                for (system in spatialEarlySystems) {
                    TraceUtils.beginSection(system.getSystemName())
                    try {
                        // The count is incremented before execute, so it also counts runs that
                        // throw.
                        system.incrementExecuteCount()
                        system.execute()
                    } finally {
                        TraceUtils.endSection()
                    }
                }
            } finally {
                TraceUtils.endSection()
            }
            CpuProfiler.markPhase("Systems")
            TraceUtils.beginSection("Systems execute")
            try {
                for (system in systems) {
                    TraceUtils.beginSection(system.getSystemName())
                    try {
                        system.incrementExecuteCount()
                        system.execute()
                    } finally {
                        TraceUtils.endSection()
                    }
                }
            } finally {
                TraceUtils.endSection()
            }
            CpuProfiler.markPhase("LateExecute")
            TraceUtils.beginSection("Systems lateExecute")
            try {
                // lateExecute hooks do not increment the execute count.
                for (system in unorderedSystems) {
                    TraceUtils.beginSection(system.getSystemName().toString())
                    try {
                        system.lateExecute()
                    } finally {
                        TraceUtils.endSection()
                    }
                }
            } finally {
                TraceUtils.endSection()
            }

            CpuProfiler.markPhase("LateSystems")
            TraceUtils.beginSection("Late Systems (Spatial SDK specific)")
            try {
                for (system in spatialLateSystems) {
                    TraceUtils.beginSection(system.getSystemName())
                    try {
                        system.incrementExecuteCount()
                        system.execute()
                    } finally {
                        TraceUtils.endSection()
                    }
                }
            } finally {
                TraceUtils.endSection()
            }
        } finally {
            TraceUtils.endSection()
        }
        CpuProfiler.endFrame()
    }

    public fun delete(ent: Entity) {
        // Only the dependency-sorted list is notified; early and late systems do not receive
        // delete. The list is the one from the last sort.
        for (system in systems) {
            system.delete(ent)
        }
    }

    public fun destroy() {
        registeredCountHandle?.close()
        // Sorting first means systems registered since the last frame are destroyed too, in
        // dependency order.
        sortSystems()
        for (system in systems) {
            val category = SpatialLogger.Category.SYSTEM
            // The loggable check avoids building the message map when INFO logging is off.
            if (SpatialLogger.isLoggable(SpatialLogger.Level.INFO, category)) {
                val (message, fields) =
                    "Destroying system" to
                        mapOf("systemName" to system.getSystemName(), "systemClass" to system::class.simpleName)
                SpatialLogger.log(SpatialLogger.Level.INFO, category, "SPATIAL", message, fields)
            }
            system.destroy()
        }
    }

    public fun setEarlySystems(earlySystems: List<SystemBase>) {
        // The DAG is given the list as well, and the flag forces a re-sort that accounts for it.
        systemDAG.setEarlySystems(earlySystems)
        for (system in earlySystems) {
            system.associateSystemManager(this)
        }
        spatialEarlySystems = earlySystems
        systemsNeedSorting = true
    }

    public fun setLateSystems(lateSystems: List<SystemBase>) {
        systemDAG.setLateSystems(lateSystems)
        for (system in lateSystems) {
            system.associateSystemManager(this)
        }
        spatialLateSystems = lateSystems
        systemsNeedSorting = true
    }

    public fun associateScene(scene: Scene) {
        // A manager belongs to at most one scene; a second call throws instead of replacing it.
        if (this::scene.isInitialized) {
            throw RuntimeException("${this::class.simpleName} is already part of a scene.")
        }
        this.scene = scene
    }
}
