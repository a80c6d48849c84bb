/*
 * Base for per-frame systems. Each instance counts execute() invocations and exposes that count
 * through the introspection registry under a path built from its class name. A system is bound to
 * at most one SystemManager, which getScene() needs, so associateSystemManager() must come first.
 * destroy() removes the registered introspection subtree. Equality and hashing depend only on the
 * runtime class.
 */
package com.meta.spatial.core

import com.meta.spatial.introspection.Handle
import com.meta.spatial.introspection.IntrospectionRegistry
import com.meta.spatial.introspection.Node
import com.meta.spatial.introspection.NodeType
import com.meta.spatial.introspection.Value
import com.meta.spatial.introspection.Visibility
import com.meta.spatial.runtime.Scene

/** A SystemBase is a class that contains logic run each frame through [execute]. */
abstract class SystemBase {
  /**
   * Computed once on first use; getSystemName() returns this value.
   */
  protected val systemName by lazy { this.javaClass.simpleName }

  /** The number of times `execute()` has been invoked for this system. */
  @Volatile
  var executeCount: Long = 0
    private set

  internal fun incrementExecuteCount() {
    executeCount++
  }

  /**
   * Falls back to the qualified name and then to toString() when the simple name is null.
   */
  private val introspectionClassName: String =
      this::class.simpleName ?: this::class.qualifiedName ?: this::class.toString()
  /**
   * Every instance of one class shares this path, so only the first registration of that class
   * succeeds.
   */
  private val introspectionSubtreePath: String = "/aether/systems/$introspectionClassName"
  /**
   * The registered reader reports the live executeCount each time the node is read.
   */
  private val executeCountHandle: Handle? =
      try {
        IntrospectionRegistry.register(
            Node(
                path = "$introspectionSubtreePath/execute_count",
                type = NodeType.Counter,
                visibility = Visibility.ProductionSafe,
                description = "System execute() invocations",
                reader = { Value.LongValue(executeCount) },
                unit = "count"))
      } catch (e: IllegalStateException) {
        // When registration throws IllegalStateException, a warning is logged if enabled and the
        // handle becomes null.
        if (SpatialLogger.isLoggable(SpatialLogger.Level.WARN, SpatialLogger.Category.SYSTEM)) {
          SpatialLogger.log(
              SpatialLogger.Level.WARN,
              SpatialLogger.Category.SYSTEM,
              "SPATIAL",
              "Introspection node already registered; skipping",
              mapOf(
                  "path" to "$introspectionSubtreePath/execute_count",
                  "reason" to (e.message ?: "duplicate path")))
        }
        null
      }

  /**
   * Declares dependencies on other components
   *
   * @see SystemDependencies
   */
  open fun getDependencies(): SystemDependencies? {
    return null
  }

  open fun destroy() {
    executeCountHandle?.let {
      // This removes the whole subtree for this class name, not only the node registered here. An
      // instance whose registration failed skips this step.
      IntrospectionRegistry.unregisterSubtree(introspectionSubtreePath)
      it.close()
    }
  }

  /** This will be ran every frame */
  abstract fun execute()

  open fun delete(entity: Entity) {}

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }

    // Any two instances of the same runtime class compare equal, and hashCode matches by hashing
    // only the class.
    if (this::class != other?.let { it::class }) {
      return false
    }

    return true
  }

  override fun hashCode(): Int {
    var result = this::class.hashCode()
    return result
  }

  fun associateSystemManager(systemManager: SystemManager) {
    // A system can join only one manager; a second association throws RuntimeException.
    if (this::systemManager.isInitialized) {
      throw RuntimeException("${this::class.simpleName} is already part of a system manager.")
    } else {
      this.systemManager = systemManager
    }
  }

  lateinit var systemManager: SystemManager

  /**
   * This throws UninitializedPropertyAccessException if associateSystemManager() was never called.
   */
  fun getScene(): Scene {
    return systemManager.scene
  }

  internal fun getSystemName(): String {
    return systemName
  }
}
