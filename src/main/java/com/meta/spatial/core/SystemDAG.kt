package com.meta.spatial.core

import kotlin.reflect.KClass

/**
 * A Directed Acyclic Graph (DAG) used to maintain system execution order based on dependencies.
 *
 * Systems can specify their dependencies to ensure proper execution order. For example, The MovementSystem
 * will need position and velocity and so, it makes sense to make the TransformSystem and
 * VelocityIntegratorSystem a dependency of the MovementSystem.
 */
class SystemDAG {

  private val HAS_MUST_RUN_BEFORE: Int = 1
  private val HAS_MUST_RUN_AFTER: Int = 2
  /**
   * One map per PriorityGroup, indexed by ordinal. Each key's set holds the systems that must run
   * before that key. "X mustRunBefore A" puts A in X's set, and "X mustRunAfter B" puts X in B's
   * set.
   */
  private val graphs: Array<MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>> =
      Array(PriorityGroup.entries.size) { mutableMapOf() }
  private val systemMap = mutableMapOf<KClass<out SystemBase>, SystemBase>()
  private val priorityGroupMap = mutableMapOf<KClass<out SystemBase>, PriorityGroup>()
  /**
   * Holds edges whose target class is not registered yet. When that class is added they move into
   * its set, so systems can be registered in any order.
   */
  private val graphEdgesOfMissingSystems = mutableMapOf<KClass<out SystemBase>, MissingSystemInfo>()
  private var spatialEarlySystems: List<SystemBase> = listOf()
  private var spatialLateSystems: List<SystemBase> = listOf()

  /**
   * Removes a system from the DAG along with its edges.
   *
   * @param clazz The KClass of the system to remove (a generic parameter)
   * @return if the system was able to be removed
   */
  fun <T : SystemBase> removeSystem(clazz: KClass<T>): Boolean {
    TraceUtils.beginSection("removeSystem ${clazz.simpleName}")
    try {
      val system = systemMap.remove(clazz) ?: return false
      removeEdgesToSystem(system)
      // Dropping the node also drops every edge this system declared through mustRunBefore, since
      // those live in its own set.
      removeSystemFromGraph(clazz)
      // Must come after removeSystemFromGraph, which looks up this class's priority group to find
      // the graph entry to delete.
      priorityGroupMap.remove(clazz)
    } finally {
      TraceUtils.endSection()
    }
    return true
  }

  /**
   * Removes all edges pointing to a given system.
   *
   * @param system The system that edges will be removed from.
   */
  private fun removeEdgesToSystem(system: SystemBase) {
    val konclazz = system::class
    val dependencies = system.getDependencies()
    dependencies?.mustRunAfter?.forEach { dependency ->
      removeSystemFromGraphEdgesOfMissingSystems(dependency, konclazz)
      // If the dependency also declared mustRunBefore on this system, the edge in its set is also
      // its own declaration. Removing it would drop that ordering, so it stays.
      if (systemDependenciesContainsSystemToBeRemoved(dependency, konclazz))
          return@forEach // skipping since this system's dependencies have the system to be removed
      removeSystemDependencyFromGraph(dependency, konclazz)
    }
  }

  private fun systemDependenciesContainsSystemToBeRemoved(
      dependency: SystemDependencyConfig,
      systemToBeRemovedClazz: KClass<out SystemBase>
  ): Boolean {
    val dependentSystem = systemMap[dependency.clazz] ?: return false
    // Only a dependent that is still registered and declares mustRunBefore can share the edge.
    val dependentSystemDependencies = dependentSystem.getDependencies()?.mustRunBefore ?: return false
    return dependentSystemDependencies.any { it.clazz == systemToBeRemovedClazz }
  }

  private fun removeSystemDependencyFromGraph(
      dependency: SystemDependencyConfig,
      systemToBeRemovedClazz: KClass<out SystemBase>
  ) {
    val dependencySystemPriorityGroup = getSystemPriorityGroup(dependency.clazz) ?: return
    val systemGraphBelongsTo = getGraphFromPriorityGroup(dependencySystemPriorityGroup)
    systemGraphBelongsTo[dependency.clazz]?.removeIf { item ->
      item.clazz == systemToBeRemovedClazz
    }
  }

  private fun removeSystemFromGraphEdgesOfMissingSystems(
      dependency: SystemDependencyConfig,
      clazz: KClass<out SystemBase>
  ) {
    val missingSystem = graphEdgesOfMissingSystems[dependency.clazz] ?: return
    missingSystem.missingEdges.removeIf { missingEdge -> missingEdge.clazz == clazz }
    if (missingSystem.missingEdges.isEmpty()) graphEdgesOfMissingSystems.remove(dependency.clazz)
  }

  /**
   * Removes a system from the graph.
   *
   * @param konclazz the KClass of the system to be removed
   */
  private fun removeSystemFromGraph(konclazz: KClass<out SystemBase>) {
    val systemPriorityGroup = getSystemPriorityGroup(konclazz)
    if (systemPriorityGroup != null) {
      val systemGraph = getGraphFromPriorityGroup(systemPriorityGroup)
      systemGraph.remove(konclazz)
    }
  }

  /**
   * Attempts to find a system that matches the specified KClass.
   *
   * @param clazz The KClass of the system to find.
   * @return The found SystemBase or null if not found.
   */
  fun <T : SystemBase> tryFindSystem(clazz: KClass<T>): T? {
    val system = systemMap[clazz]
    return if (system != null) {
      system as T
    } else {
      // Early and late systems are not in systemMap, so they are searched only after it, by exact
      // class.
      val spatialEarlySystem = spatialEarlySystems.find { it::class == clazz }
      if (spatialEarlySystem != null) {
        spatialEarlySystem as T
      } else {
        spatialLateSystems.find { it::class == clazz } as T?
      }
    }
  }

  /**
   * Finds a system that matches the specified KClass and throws an exception if not found.
   *
   * @param clazz The KClass of the system to find.
   * @return The found SystemBase.
   * @throws Exception if the system is not found.
   */
  fun <T : SystemBase> findSystem(clazz: KClass<T>): T {
    return tryFindSystem(clazz)
        ?: throw Exception(
            clazz.simpleName +
                " is not registered with the System. Please make sure you have added it to the SystemManager")
  }

  /**
   * Removes a system from the DAG using its type inferred from the generic parameter.
   *
   * @return if the system was able to be removed
   */
  inline fun <reified T : SystemBase> removeSystem(): Boolean {
    return removeSystem(T::class)
  }

  /**
   * Checks for duplicate systems based on their unique identifiers.
   *
   * @param system The system to check for duplicates.
   * @throws IllegalArgumentException if a duplicate system is found.
   */
  private fun checkForDuplicateSystem(system: SystemBase) {
    // systemMap is checked by class. The early and late lists are checked by the instance itself.
    val isInSystemMap = systemMap.containsKey(system::class)
    if (isInSystemMap || isInSystems(system)) {
      val priority: PriorityGroup? = getSystemPriorityGroup(system::class)
      if (priority != null) {
        throw IllegalArgumentException(
            "${system::class.simpleName} already registered as a(n) ${priority.name}" +
                " system. Duplicate Systems are not allowed")
      } else {
        // A null group means the match was in the early or late lists, since those systems never
        // enter priorityGroupMap.
        throw IllegalArgumentException(
            "${system::class.simpleName} is already registered as an spatial necessary system, " +
                "you do not need to register it since duplicate systems are not allowed")
      }
    }
  }

  private fun isInSystems(system: SystemBase): Boolean {
    return spatialEarlySystems.contains(system) || spatialLateSystems.contains(system)
  }

  /**
   * Adds a system to the DAG, along with its dependencies.
   *
   * @param system The system to be added.
   * @param priorityGroup The priority group for the system.
   */
  fun addSystem(system: SystemBase, priorityGroup: PriorityGroup = PriorityGroup.NORMAL) {
    TraceUtils.beginSection("addSystem ${system::class.simpleName}")
    try {
      checkForDuplicateSystem(system)
      val systemGraph = getGraphFromPriorityGroup(priorityGroup)
      addSystemDependenciesToGraph(system, systemGraph)
      // Must follow addSystemDependenciesToGraph. That call guarantees this class has a set,
      // without which the safe-call here would drop the pending edges.
      applyMissingEdgesToNewSystem(system, systemGraph)
      // Registration happens last, so a duplicate rejected above leaves the maps untouched.
      systemMap[system::class] = system
      priorityGroupMap[system::class] = priorityGroup
    } finally {
      TraceUtils.endSection()
    }
  }

  /**
   * Adds a system's dependencies to the graph.
   *
   * @param system The system whose dependencies are to be added.
   * @param systemGraph The graph to which the dependencies will be added.
   */
  private fun addSystemDependenciesToGraph(
      system: SystemBase,
      systemGraph: MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>
  ) {
    /** If systemGraph doesn't have this system in it, it will create an empty set */
    val systemDependencies = system.getDependencies()
    // Bitmask of HAS_MUST_RUN_BEFORE (1) and HAS_MUST_RUN_AFTER (2). Both non-empty gives 3. Empty
    // sets count as absent.
    val systemDependenciesExistKey = whichSystemDependenciesExist(systemDependencies)

    if (systemDependenciesExistKey and HAS_MUST_RUN_BEFORE != 0) {
      // The bit is only set when the set is non-null and non-empty, so these non-null assertions
      // hold.
      val systemsToRunBefore = systemDependencies!!.mustRunBefore!!
      addMustRunBeforeSystems(SystemDependenciesToAddInfo(systemGraph, system::class, systemsToRunBefore))
    }
    if (systemDependenciesExistKey and HAS_MUST_RUN_AFTER != 0) {
      val systemsToRunAfter = systemDependencies!!.mustRunAfter!!
      addMustRunAfterSystems(SystemDependenciesToAddInfo(systemGraph, system::class, systemsToRunAfter))
    }
    /**
     * This line ensures that the system is added to the ordering graph even if it has no
     * dependencies
     */
    if (!systemGraph.containsKey(system::class)) systemGraph[system::class] = mutableSetOf()
  }

  /**
   * Checks which system dependencies exist and returns a bitmask indicating their presence.
   *
   * @param systemDependencies The system dependencies to check.
   * @return A bitmask indicating which dependencies exist.
   */
  private fun whichSystemDependenciesExist(systemDependencies: SystemDependencies?): Int {
    val mustRunBefore = systemDependencies?.mustRunBefore
    val mustRunAfter = systemDependencies?.mustRunAfter
    return combineSystemDependenciesExistBooleans(
        mustRunBefore != null && mustRunBefore.isNotEmpty(),
        mustRunAfter != null && mustRunAfter.isNotEmpty())
  }

  /**
   * Combines boolean flags indicating the existence of system dependencies into a bitmask.
   *
   * @param mustRunBeforeSystemsExist Whether the system has must-run-before dependencies.
   * @param mustRunAfterSystemsExist Whether the system has must-run-after dependencies.
   * @return A bitmask representing the existence of dependencies.
   */
  private fun combineSystemDependenciesExistBooleans(
      mustRunBeforeSystemsExist: Boolean,
      mustRunAfterSystemsExist: Boolean
  ) =
      (if (mustRunBeforeSystemsExist) HAS_MUST_RUN_BEFORE else 0) or
          (if (mustRunAfterSystemsExist) HAS_MUST_RUN_AFTER else 0)

  /**
   * Adds must-run-before systems to the graph.
   *
   * @param systemDependenciesToAddInfo Information about the dependencies to add.
   */
  private fun addMustRunBeforeSystems(systemDependenciesToAddInfo: SystemDependenciesToAddInfo) {
    val systemDependencySetFromNode =
        systemDependenciesToAddInfo.systemGraph.getOrPut(systemDependenciesToAddInfo.clazz) {
          mutableSetOf()
        }
    // Entries are SystemDependencyConfig values. An identical config is stored once, but the same
    // class with a different isRequired is kept as a separate entry.
    systemDependencySetFromNode.addAll(systemDependenciesToAddInfo.dependencySet)
  }

  /**
   * Adds must-run-after systems to the graph.
   *
   * @param systemDependenciesToAddInfo Information about the dependencies to add.
   */
  private fun addMustRunAfterSystems(systemDependenciesToAddInfo: SystemDependenciesToAddInfo) {
    // The edge is reversed: this system goes into each target's set, keeping the target's
    // isRequired flag.
    systemDependenciesToAddInfo.dependencySet.forEach { dependency ->
      val setToUse = SystemDependencyConfig(systemDependenciesToAddInfo.clazz, dependency.isRequired)
      // The target is looked up in this system's own graph first, then by its registered group.
      // Unregistered targets become pending edges.
      if (systemDependenciesToAddInfo.systemGraph.containsKey(dependency.clazz)) {
        systemDependenciesToAddInfo.systemGraph[dependency.clazz]?.add(setToUse)
      } else {
        addMustRunAfterSystemInOtherGraph(dependency, setToUse)
      }
    }
  }

  /**
   * Adds a must-run-after system to the graph, if it exists in another graph.
   *
   * @param dependencyConfig The dependency to add.
   * @param setToUse The dependency configuration set.
   */
  private fun addMustRunAfterSystemInOtherGraph(
      dependencyConfig: SystemDependencyConfig,
      setToUse: SystemDependencyConfig
  ) {
    val priorityGroup = getSystemPriorityGroup(dependencyConfig.clazz)
    if (priorityGroup == null) {
      // A pending edge is kept until the target class is added or the declaring system is removed.
      addMissingEdgeSystem(setToUse, dependencyConfig)
    } else {
      val graph = getGraphFromPriorityGroup(priorityGroup)
      graph[dependencyConfig.clazz]?.add(setToUse)
    }
  }

  /**
   * Adds a missing edge system when a dependency does not exist yet.
   *
   * @param system The dependency system configuration.
   * @param dependency The dependency to add.
   */
  private fun addMissingEdgeSystem(
      system: SystemDependencyConfig,
      dependency: SystemDependencyConfig
  ) {
    val systemDependency = dependency.clazz
    val systemDependencySet =
        graphEdgesOfMissingSystems.getOrPut(systemDependency) {
          MissingSystemInfo(mutableSetOf(), false)
        }
    systemDependencySet.missingEdges.add(system)
    // Once any declarer marks the missing class as required, it stays required even if later
    // declarers mark it optional.
    systemDependencySet.isRequired = systemDependencySet.isRequired.or(dependency.isRequired)
  }

  /**
   * Applies missing edges to a newly added system.
   *
   * @param system The newly added system.
   * @param systemGraph The graph to which the missing edges will be applied.
   */
  private fun applyMissingEdgesToNewSystem(
      system: SystemBase,
      systemGraph: MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>
  ) {
    val systemDependency = graphEdgesOfMissingSystems.remove(system::class)
    if (systemDependency != null) {
      // Pending edges keep the isRequired of the declaration that created them.
      systemGraph[system::class]?.addAll(systemDependency.missingEdges)
    }
  }

  /**
   * Retrieves the graph from a given priority group.
   *
   * @param priorityGroup The priority group of the system.
   * @return The graph associated with the priority group.
   */
  private fun getGraphFromPriorityGroup(priorityGroup: PriorityGroup) =
      graphs[priorityGroup.ordinal]

  /**
   * Retrieves the priority group for a system KClass.
   *
   * @param systemClass The KClass of the system.
   * @return The priority group of the system, or null if not found.
   */
  private fun getSystemPriorityGroup(systemClass: KClass<out SystemBase>) =
      priorityGroupMap[systemClass]

  /**
   * Sets the early systems to be executed.
   *
   * @param earlySystems The list of early systems.
   * @throws RuntimeException if early systems have already been initialized.
   */
  fun setEarlySystems(earlySystems: List<SystemBase>) {
    // An empty list leaves the field empty, so it can still be set again afterwards.
    if (spatialEarlySystems.isNotEmpty())
        throw RuntimeException("Cannot change spatialEarlySystems after initialization")
    spatialEarlySystems = earlySystems
  }

  /**
   * Retrieves the currently set early systems.
   *
   * @return The list of early systems.
   */
  fun getEarlySystems(): List<SystemBase> {
    return spatialEarlySystems
  }

  /**
   * Sets the late systems to be executed.
   *
   * @param lateSystems The list of late systems.
   * @throws RuntimeException if late systems have already been initialized.
   */
  fun setLateSystems(lateSystems: List<SystemBase>) {
    if (spatialLateSystems.isNotEmpty())
        throw RuntimeException("Cannot change spatialLateSystems after initialization")
    spatialLateSystems = lateSystems
  }

  /**
   * Retrieves the currently set late systems.
   *
   * @return The list of late systems.
   */
  fun getLateSystems(): List<SystemBase> {
    return spatialLateSystems
  }

  /**
   * Retrieves a list of all systems that implement deferred execution.
   *
   * @return A list of systems with deferred execution.
   */
  fun getUnorderedLateExecuteSystems(): List<SystemBaseWithLateExecute> {
    return systemMap.values.toList().filterIsInstance<SystemBaseWithLateExecute>()
  }

  /**
   * Performs a topological sort on the systems and checks for cycles.
   *
   * @return A sorted list of systems.
   * @throws RuntimeException if there are missing dependencies or cycles detected.
   */
  fun topologicalSortWithCycleDetection(): List<SystemBase> {
    // Only required pending edges fail the sort; optional ones to absent systems are ignored. The
    // message lists every pending class, including optional ones.
    val anyMissingEdgeSystems = graphEdgesOfMissingSystems.any { (_, value) -> value.isRequired }
    if (anyMissingEdgeSystems) {
      throw RuntimeException(
          "Unable to sort systems because these dependenc(ies) were not added to the DAG: " +
              "${graphEdgesOfMissingSystems.keys.joinToString(", ")}")
    }
    val toCheck = mutableSetOf<KClass<out SystemBase>>()
    val sortedQueue = mutableListOf<SystemBase>()
    val visited = mutableSetOf<KClass<out SystemBase>>()

    // Groups are walked in ordinal order, so every system of a lower-ordinal group precedes every
    // system of a higher one in the result.
    for (i in graphs.indices) {
      val graph = graphs[i]
      for (node in graph.keys) {
        checkForCycle(toCheck, visited, sortedQueue, node, PriorityGroup.entries[i])
      }
    }
    return sortedQueue
  }

  /**
   * Checks for cycles in the graph using Depth-First Search (DFS).
   *
   * @param toCheck The set of nodes currently being checked for cycles.
   * @param visited The set of nodes that have already been visited.
   * @param sortedQueue The list of sorted systems.
   * @param node The current node to check.
   * @param priorityGroup The priority group of the node.
   * @throws RuntimeException if a cycle is detected.
   */
  private fun checkForCycle(
      toCheck: MutableSet<KClass<out SystemBase>>,
      visited: MutableSet<KClass<out SystemBase>>,
      sortedQueue: MutableList<SystemBase>,
      node: KClass<out SystemBase>,
      priorityGroup: PriorityGroup
  ) {
    // Must be tested before visited. Nodes on the current path are also in visited, so swapping
    // the checks would hide every cycle.
    if (toCheck.contains(node)) {
      throw RuntimeException(
          "Cycle detected in Systems dependencies graph: ${toCheck.toList().joinToString(" -> ") { it.simpleName.toString() }}")
    }
    // A node already finished in an earlier walk, or a node shared by two branches, is emitted
    // only once.
    if (visited.contains(node)) return
    toCheck.add(node)
    visited.add(node)
    val dependencies = getGraphFromPriorityGroup(priorityGroup)[node]
    if (dependencies != null) {
      for (dependency in dependencies) {
        val dependencyExists = checkDependencyExists(dependency, toCheck)
        if (!dependencyExists) continue
        // checkDependencyExists has already confirmed the class is registered. That guarantees the
        // priority-group lookup below is non-null.
        val dependencyIsInSamePriorityGroup =
            checkIfDependencyIsInSamePriorityGroup(node, dependency, priorityGroup)
        if (!dependencyIsInSamePriorityGroup) continue
        // Recursion reuses this node's group, which is valid because dependencies in other groups
        // were skipped above.
        checkForCycle(toCheck, visited, sortedQueue, dependency.clazz, priorityGroup)
      }
    }
    toCheck.remove(node)
    // Post-order: a node is appended only after everything in its set, so systems that must run
    // before it come first in the list.
    val system = systemMap[node]
    if (system != null) {
      sortedQueue.add(system)
    }
  }

  /**
   * Checks if a dependency exists in the system map.
   *
   * @param dependency The dependency to check.
   * @param stack The current stack being used for DFS.
   * @return True if the dependency exists; false otherwise.
   * @throws RuntimeException if a dependency is missing.
   */
  private fun checkDependencyExists(
      dependency: SystemDependencyConfig,
      stack: Set<KClass<out SystemBase>>
  ): Boolean {
    val konclazz = dependency.clazz
    if (!systemMap.containsKey(konclazz)) {
      if (dependency.isRequired) {
        // The stack is an insertion-ordered set, so reversing it prints the innermost node first.
        throw RuntimeException("Missing dependency $konclazz See Stack: ${stack.toList().asReversed().joinToString("\n") { it.toString() }}")
      } else {
        return false
      }
    }
    return true
  }

  /**
   * Checks if a dependency is in the same priority group as the current node.
   *
   * @param node The current node being checked.
   * @param dependency The dependency to check.
   * @param priorityGroup The priority group of the node.
   * @return True if the dependency is in the same priority group; false otherwise.
   * @throws RuntimeException if the dependency is in a lower priority group than the node.
   */
  private fun checkIfDependencyIsInSamePriorityGroup(
      node: KClass<out SystemBase>,
      dependency: SystemDependencyConfig,
      priorityGroup: PriorityGroup
  ): Boolean {
    val konclazz = dependency.clazz
    val dependencyPriorityGroup = getSystemPriorityGroup(konclazz)
    // Enum comparison is by ordinal, and lower ordinals are sorted first. A dependency in a later
    // group than its dependent can never run before it.
    if (priorityGroup < dependencyPriorityGroup!!) {
      throw RuntimeException(
          "Dependency $konclazz is in $dependencyPriorityGroup and $node is in $priorityGroup, even though $konclazz should run before $node.")
    }
    // A dependency in an earlier group is already ordered by the group loop, so it is not
    // followed.
    return priorityGroup == dependencyPriorityGroup
  }
}
