package com.meta.spatial.core

import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.meta.spatial.core.TraceUtils.beginSection
import com.meta.spatial.core.TraceUtils.endSection
import kotlin.reflect.KClass

/**
 * Manages a collection of [SpatialFeature] instances and coordinates their lifecycle.
 *
 * This class is responsible for:
 * - Attaching features to a [LibraryLoader].
 * - Registering components and systems defined by features.
 * - Invoking lifecycle callbacks ([onCreate], [onStart], [onResume], etc.) on all registered features.
 * - Handling service binding lifecycle ([finishRuntimeOnBind], [finishRuntimeOnRebind], [finishRuntimeOnUnbind]).
 * - Checking for feature dependencies to ensure all required features are present.
 *
 * @property features A list of [SpatialFeature] objects managed by this instance.
 */
class FeatureManager(val features: List<SpatialFeature>) {

  /**
   * Attaches all registered features to the given [LibraryLoader].
   *
   * @param libraryLoader The [LibraryLoader] instance to attach to.
   */
  fun attach(libraryLoader: LibraryLoader) {
    // Called in list order; an exception from one feature stops the remaining features from
    // attaching.
    features.forEach { it.onAttach(libraryLoader) }
  }

  /**
   * Tries to find a [SpatialFeature] with the exact class [clazz].
   *
   * @param clazz The [KClass] of the feature to find.
   * @return The found feature instance, or `null` if not found.
   */
  fun <T : SpatialFeature> tryFindFeature(clazz: KClass<T>): T? {
    // Matches the exact runtime class, so a subclass of clazz is not found; as? yields null rather
    // than throwing.
    return features.find { it::class == clazz } as? T
  }

  /**
   * Finds a [SpatialFeature] with the exact class [clazz].
   *
   * @param clazz The [KClass] of the feature to find.
   * @return The found feature instance.
   * @throws Exception If the feature is not registered.
   */
  fun <T : SpatialFeature> findFeature(clazz: KClass<T>): T {
    return tryFindFeature(clazz)
        ?: throw Exception(
            "${clazz.simpleName} is not registered with the Feature. Please make sure you have added it to the FeatureManager")
  }

  /**
   * Reified version of [tryFindFeature].
   */
  inline fun <reified T : SpatialFeature> tryFindFeature(): T? {
    return tryFindFeature<T>(T::class)
  }

  /**
   * Reified version of [findFeature].
   */
  inline fun <reified T : SpatialFeature> findFeature(): T {
    return findFeature(T::class)
  }

  /**
   * Calls [SpatialFeature.preRuntimeOnCreate] for all registered features.
   */
  fun preRuntimeOnCreate(savedInstanceState: Bundle?) {
    features.forEach { it.preRuntimeOnCreate(savedInstanceState) }
  }

  /**
   * Calls [SpatialFeature.onCreate] for all registered features.
   * Also registers their components and systems with the provided managers.
   */
  fun onCreate(
      componentManager: ComponentManager,
      systemManager: SystemManager,
      savedInstanceState: Bundle?
  ) {
    // The outer section wraps the whole pass; each feature gets nested Register and OnCreate
    // sections.
    beginSection("FeatureManager onCreate")
    try {
      // Runs before any registration, so a duplicate or missing dependency throws before any
      // feature's components, systems or onCreate are touched.
      checkFeatureDependencies(features)

      // Each feature is registered and created before the next one starts, so its onCreate runs
      // when only it and earlier features have registered components and systems.
      features.forEach {
        beginSection("${it.javaClass.simpleName} Register")
        try {
          registerComponents(componentManager, it)
          registerSystems(systemManager, it)
        } finally {
          // Closing in finally keeps trace sections balanced if a callback throws; the exception
          // still propagates and later features are skipped.
          endSection()
        }

        beginSection("${it.javaClass.simpleName} OnCreate")
        try {
          it.onCreate(savedInstanceState)
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Calls [SpatialFeature.onSceneReady] for all registered features.
   */
  fun onSceneReady() {
    beginSection("FeatureManager onSceneReady")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} onSceneReady")
        try {
          it.onSceneReady()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Calls [SpatialFeature.onStart] for all registered features.
   */
  fun onStart() {
    beginSection("FeatureManager onStart")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} onStart")
        try {
          it.onStart()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Calls [SpatialFeature.onResume] for all registered features.
   */
  fun onResume() {
    beginSection("FeatureManager onResume")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} onResume")
        try {
          it.onResume()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Calls [SpatialFeature.onSpatialShutdown] for all registered features.
   */
  fun onSpatialShutdown() {
    beginSection("FeatureManager onSpatialShutdown")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} onSpatialShutdown")
        try {
          it.onSpatialShutdown()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Calls [SpatialFeature.onPauseActivity] for all registered features.
   */
  fun onPauseActivity() {
    beginSection("FeatureManager onPauseActivity")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} onPauseActivity")
        try {
          it.onPauseActivity()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Calls [SpatialFeature.onStopActivity] for all registered features.
   */
  fun onStopActivity() {
    beginSection("FeatureManager onStopActivity")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} onStopActivity")
        try {
          it.onStopActivity()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Calls [SpatialFeature.onDestroy] for all registered features.
   */
  fun onDestroy() {
    // Features are destroyed in the same order they were created, not in reverse.
    beginSection("FeatureManager onDestroy")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} onDestroy")
        try {
          it.onDestroy()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Calls [SpatialFeature.onVRReady] for all registered features.
   */
  fun onVRReady() {
    beginSection("FeatureManager onVRReady")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} onVRReady")
        try {
          it.onVRReady()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Calls [SpatialFeature.onVRPause] for all registered features.
   */
  fun onVRPause() {
    beginSection("FeatureManager onVRPause")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} onVRPause")
        try {
          it.onVRPause()
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Delegates [onStartCommand] to the first registered feature.
   *
   * @return The result from the first feature, or `null` if no features are registered.
   */
  fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int? {
    if (features.isEmpty()) {
      return null
    }
    // Only the first feature receives the command; the rest are never called.
    return features[0].onStartCommand(intent, flags, startId)
  }

  /**
   * Iterates through features to find the first one that returns a non-null [IBinder] from [SpatialFeature.finishRuntimeOnBind].
   *
   * @return The [IBinder] from the first feature, or `null`.
   */
  fun finishRuntimeOnBind(intent: Intent): IBinder? {
    beginSection("FeatureManager finishRuntimeOnBind")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} finishRuntimeOnBind")
        try {
          // The first non-null binder wins and later features are not called; the return leaves
          // through both finally blocks, so both sections still close.
          val binder = it.finishRuntimeOnBind(intent)
          if (binder != null) {
            return binder
          }
        } finally {
          endSection()
        }
      }
      return null
    } finally {
      endSection()
    }
  }

  /**
   * Calls [SpatialFeature.finishRuntimeOnRebind] for all registered features.
   */
  fun finishRuntimeOnRebind(intent: Intent) {
    beginSection("FeatureManager finishRuntimeOnRebind")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} finishRuntimeOnRebind")
        try {
          it.finishRuntimeOnRebind(intent)
        } finally {
          endSection()
        }
      }
    } finally {
      endSection()
    }
  }

  /**
   * Iterates through features to find the first one that returns a non-null Boolean from [SpatialFeature.finishRuntimeOnUnbind].
   *
   * @return The Boolean result from the first feature, or `null`.
   */
  fun finishRuntimeOnUnbind(intent: Intent): Boolean? {
    beginSection("FeatureManager finishRuntimeOnUnbind")
    try {
      features.forEach {
        beginSection("${it.javaClass.simpleName} finishRuntimeOnUnbind")
        try {
          // Same first-non-null rule as finishRuntimeOnBind; a false result also stops the loop
          // because only null is skipped.
          val result = it.finishRuntimeOnUnbind(intent)
          if (result != null) {
            return result
          }
        } finally {
          endSection()
        }
      }
      return null
    } finally {
      endSection()
    }
  }

  /**
   * Registers all systems (regular, early, and late) defined in the feature.
   */
  private fun registerSystems(systemManager: SystemManager, it: SpatialFeature) {
    // Per feature, regular systems register first, then early, then late.
    it.systemsToRegister().forEach { systemManager.registerSystem(it) }
    it.earlySystemsToRegister().forEach { systemManager.registerEarlySystem(it) }
    it.lateSystemsToRegister().forEach { systemManager.registerLateSystem(it) }
  }

  /**
   * Registers all components defined in the feature.
   */
  private fun registerComponents(componentManager: ComponentManager, it: SpatialFeature) {
    // simpleName is null for anonymous classes, which then register under an empty name.
    it.componentsToRegister().forEach { componentToRegister ->
      componentManager.registerComponent(
          componentToRegister.clazz,
          componentToRegister.clazz.simpleName ?: "",
          componentToRegister.sendRate,
          componentToRegister.companionObjectInstance,
      )
    }
  }

  /**
   * Checks if all dependencies of the given list of features are present in the list.
   *
   * @throws IllegalArgumentException if a feature is listed multiple times.
   * @throws RuntimeException if a dependency is missing.
   */
  fun checkFeatureDependencies(features: List<SpatialFeature>) {
    // Dependencies may appear in any order: for [A needs B, B], B is recorded missing at A, then
    // cleared when B arrives.
    val presentSet = mutableSetOf<KClass<*>>()
    val missingDeps = mutableSetOf<KClass<*>>()

    for (feature in features) {
      // Duplicates are detected by exact class, so two instances of one feature class fail even if
      // configured differently.
      if (feature::class in presentSet) {
        throw IllegalArgumentException("Duplicate feature: ${feature::class}")
      }

      feature.getDependencies().forEach { dep ->
        if (dep !in presentSet) {
          missingDeps.add(dep)
        }
      }

      presentSet.add(feature::class)
      // This removal lets a later feature satisfy an earlier one's dependency; a feature listing
      // itself as a dependency also passes.
      if (feature::class in missingDeps) {
        missingDeps.remove(feature::class)
      }
    }

    if (missingDeps.isNotEmpty()) {
      // Reports every missing dependency at once rather than only the first.
      throw RuntimeException("Missing dependency(ies) ${missingDeps.joinToString(", ")}")
    }
  }
}
