package com.meta.spatial.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Unified logging system for Spatial SDK with per-category runtime control.
 *
 * ## Usage
 *
 * ```kotlin
 * SpatialLogger.infoWithContext(SpatialLogger.Category.SCENE) {
 *   val message = "Received GLXF success triggered."
 *   val context = mapOf("code" to 42, "timestamp" to System.currentTimeMillis())
 *   Pair(message, context)
 * }
 *
 * SpatialLogger.info(SpatialLogger.Category.ECS) {
 *   "Entity created: $entity"
 * }
 * ```
 *
 * ## Runtime Control
 *
 * Enable logging at runtime using Android's system properties:
 *
 * ```bash
 * # Enable global logging at debug level
 * adb shell setprop debug.spatial.log.level DEBUG
 *
 * # Enable only specific categories
 * adb shell setprop debug.spatial.log.SCENE VERBOSE
 * adb shell setprop debug.spatial.log.ECS DEBUG
 * adb shell setprop debug.spatial.log.LIFECYCLE INFO
 *
 * # View logs
 * adb logcat -s SPATIAL
 *
 * # Disable after debugging
 * adb shell setprop debug.spatial.log.level WARN
 * adb shell setprop debug.spatial.log.SCENE "" # Clear category override
 * ```
 *
 * ## Programmatic Control
 *
 * ```kotlin
 * // Temporarily enable for a category
 * SpatialLogger.setCategoryLevel(Category.PANEL, Level.VERBOSE)
 * // ... debug panel issues ...
 * SpatialLogger.clearCategoryLevel(Category.PANEL)
 *
 * // Capture logs in-app (e.g., for debug screen)
 * SpatialLogger.addLogCallback { level, category, tag, message, context, timestamp ->
 *   myDebugLogView.append("[$category] $message")
 * }
 * ```
 *
 * ## Logging Levels
 * - VERBOSE: Extremely detailed, use sparingly (per-frame operations, internal state)
 * - DEBUG: General development debugging (entity creation, component updates)
 * - INFO: High-level lifecycle events (scene loaded, app started)
 * - WARN: Unexpected but handled situations
 * - ERROR: Errors and exceptions
 *
 * ## Categories
 * Use Category enum values to select the subsystem a message belongs to.
 */
object SpatialLogger {

  /**
   * Logging level hierarchy. Higher priority = more important.
   */
  enum class Level(val priority: Int, val shortName: String) {
    /**
     * Keep these priorities in ascending order, since isLoggable compares them numerically.
     */
    VERBOSE(0, "V"),
    DEBUG(1, "D"),
    INFO(2, "I"),
    WARN(3, "W"),
    ERROR(4, "E"),
    NONE(5, "X"), // Effectively disables all logging
  }

  /**
   * Predefined log categories for different subsystems of the Spatial SDK.
   */
  enum class Category(val displayName: String, val description: String) {
    // Core ECS
    ECS("ECS", "Entity-Component-System operations: entity creation, component updates, queries"),
    SYSTEM("System", "System lifecycle: registration, execution, queries"),
    SCENE("Scene", "Scene lifecycle: loading, ready, transitions, cleanup"),

    // Lifecycle & App
    LIFECYCLE("Lifecycle", "Activity/Service lifecycle: onCreate, onResume, onPause, onDestroy"),

    // UI/Panel System
    PANEL("Panel", "Panel operations: creation, rendering, input, composition"),
    INPUT("Input", "User input: controllers, hand tracking, gaze, gestures"),

    // Graphics & Rendering
    GRAPHICS("Graphics", "Graphics/rendering: mesh loading, materials, shaders, draw calls"),
    MESH("Mesh", "Mesh operations: loading, creation, procedural generation"),
    TRANSFORM("Transform", "Transform operations: position, rotation, scale, hierarchy"),

    // Physics & Spatial
    PHYSICS("Physics", "Physics simulation: collisions, rigidbodies, constraints"),
    SPATIAL("Spatial", "Spatial features: anchors, planes, scene understanding"),

    // Networking & Data
    ASSET("Asset", "Asset loading: GLXF, models, textures, audio"),
    AUDIO("Audio", "Audio system: spatialized audio, playback, streaming"),
    NETWORK("Network", "Networking: multiplayer, data sync, remote operations"),

    // Performance & Debugging
    PERF("Perf", "Performance: timing, frame rate, memory, profiling"),
    DEBUG("Debug", "General debugging information"),

    // Domain-specific
    AVATAR("Avatar", "Avatar system: loading, animation, tracking"),
    MR(
        "MR",
        "Mixed Reality: passthrough, scene mesh, spatial anchors",
    ),
    ANIMATION("Animation", "Animation system: playback, blending, state machines"),
    TOOLKIT("Toolkit", "Toolkit utilities: loaders, builders, helpers"),
  }

  private const val PROP_PREFIX = "debug.spatial.log"
  /**
   * INFO in debug builds, WARN otherwise; used when the global property cannot be read.
   */
  private val DEFAULT_LEVEL: String
    get() = if (BuildConfig.DEBUG) "INFO" else "WARN"

  /**
   * Global tag used for all Android Log calls.
   * Filter logs with: adb logcat -s SPATIAL
   */
  const val GLOBAL_TAG = "SPATIAL"

  // Cache system properties to avoid frequent lookups
  @Volatile private var cachedGlobalLevel: Level? = null
  /**
   * Zero marks the cache as stale, so the next getGlobalLevel call re-reads the property.
   */
  @Volatile private var lastLevelCheckTime = 0L
  private const val LEVEL_CACHE_DURATION_MS = 5000L // Check for property changes every 5 seconds

  // Per-category level overrides (programmatic)
  private val categoryLevelOverrides = ConcurrentHashMap<Category, Level>()

  // Log callbacks for capturing logs in code
  private val logCallbacks = mutableListOf<LogCallback>()
  /**
   * This lock guards logCallbacks, a plain list that add, remove and log all touch from different
   * threads.
   */
  private val callbackLock = Any()

  // Thread-local SimpleDateFormat for timestamps
  private val timestampFormat = ThreadLocal.withInitial {
    SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
  }

  /**
   * Callback interface for receiving log events in-app.
   * Useful for debug screens, crash reporters, or log aggregation.
   */
  fun interface LogCallback {
    fun onLog(
        level: Level,
        category: Category,
        tag: String,
        message: String,
        context: Map<String, Any?>,
        timestamp: Long,
    )
  }

  /**
   * Add a callback to receive log events programmatically.
   * Callbacks are invoked synchronously on the logging thread.
   *
   * Example:
   * ```kotlin
   * SpatialLogger.addLogCallback { level, category, tag, message, context, timestamp ->
   *     debugLogView.append("[$category] $message")
   * }
   * ```
   */
  fun addLogCallback(callback: LogCallback) {
    synchronized(callbackLock) {
      logCallbacks.add(callback)
    }
  }

  /**
   * Remove a previously added log callback.
   */
  fun removeLogCallback(callback: LogCallback) {
    synchronized(callbackLock) {
      logCallbacks.remove(callback)
    }
  }

  /**
   * Programmatically override the log level for a specific category.
   * This overrides system properties and is useful for runtime debugging.
   *
   * Example:
   * ```kotlin
   * // Enable verbose logging for panels
   * SpatialLogger.setCategoryLevel(Category.PANEL, Level.VERBOSE)
   * // ... debug panel issue ...
   * SpatialLogger.clearCategoryLevel(Category.PANEL)
   * ```
   */
  fun setCategoryLevel(category: Category, level: Level) {
    // A programmatic override takes precedence over both system properties until it is cleared.
    categoryLevelOverrides[category] = level
  }

  /**
   * Clear the programmatic log level override for a category.
   * Will fall back to system properties and global level.
   */
  fun clearCategoryLevel(category: Category) {
    categoryLevelOverrides.remove(category)
  }

  /**
   * Clear all programmatic category level overrides.
   */
  fun clearAllCategoryLevels() {
    categoryLevelOverrides.clear()
  }

  /**
   * Force re-read system properties (useful after changing properties at runtime).
   */
  fun invalidateLevelCache() {
    // Only the global level is cached; category properties are read fresh on every call and need
    // no invalidation.
    cachedGlobalLevel = null
    lastLevelCheckTime = 0
  }

  // Convenience functions for different logging levels

  /**
   * VERBOSE level logging - for extremely detailed debugging.
   * Use for per-frame operations, internal state changes.
   */
  fun verboseWithContext(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any?>>,
  ) {
    // The provider lambda runs only when the level is enabled, so building the message costs
    // nothing when it is filtered out.
    if (isLoggable(Level.VERBOSE, category)) {
      val (message, context) = messageProvider()
      log(Level.VERBOSE, category, GLOBAL_TAG, message, context)
    }
  }

  fun verbose(category: Category, message: () -> String) {
    verboseWithContext(category) { message() to emptyMap() }
  }

  /**
   * DEBUG level logging - for development debugging.
   * Use for entity creation, component updates, scene transitions.
   */
  fun debugWithContext(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any?>>,
  ) {
    if (isLoggable(Level.DEBUG, category)) {
      val (message, context) = messageProvider()
      log(Level.DEBUG, category, GLOBAL_TAG, message, context)
    }
  }

  fun debug(category: Category, message: () -> String) {
    debugWithContext(category) { message() to emptyMap() }
  }

  /**
   * INFO level logging - for key lifecycle events.
   * Use for scene loaded, GLXF triggered, major state changes.
   */
  fun infoWithContext(category: Category, messageProvider: () -> Pair<String, Map<String, Any?>>) {
    if (isLoggable(Level.INFO, category)) {
      val (message, context) = messageProvider()
      log(Level.INFO, category, GLOBAL_TAG, message, context)
    }
  }

  fun info(category: Category, message: () -> String) {
    infoWithContext(category) { message() to emptyMap() }
  }

  /**
   * WARN level logging - for unexpected but handled situations.
   * Use for missing entities, deprecated usage, recoverable errors.
   */
  fun warnWithContext(category: Category, messageProvider: () -> Pair<String, Map<String, Any?>>) {
    if (isLoggable(Level.WARN, category)) {
      val (message, context) = messageProvider()
      log(Level.WARN, category, GLOBAL_TAG, message, context)
    }
  }

  fun warn(category: Category, message: () -> String) {
    warnWithContext(category) { message() to emptyMap() }
  }

  /**
   * ERROR level logging - for errors and exceptions.
   * Use for failures, invalid operations, critical issues.
   */
  fun errorWithContext(category: Category, messageProvider: () -> Pair<String, Map<String, Any?>>) {
    if (isLoggable(Level.ERROR, category)) {
      val (message, context) = messageProvider()
      log(Level.ERROR, category, GLOBAL_TAG, message, context)
    }
  }

  fun error(category: Category, message: () -> String) {
    errorWithContext(category) { message() to emptyMap() }
  }

  fun error(category: Category, throwable: Throwable, messageProvider: () -> Pair<String, Map<String, Any?>>) {
    if (isLoggable(Level.ERROR, category)) {
      val (message, context) = messageProvider()
      // Keys on the right win on a clash, so caller context entries named "exception",
      // "exceptionMessage" or "stackTrace" are replaced. simpleName is null for anonymous
      // exception classes.
      val enhancedContext = context + mapOf(
          "exception" to throwable::class.simpleName,
          "exceptionMessage" to throwable.message,
          "stackTrace" to Log.getStackTraceString(throwable),
      )
      log(Level.ERROR, category, GLOBAL_TAG, message, enhancedContext)
    }
  }

  /**
   * Creates a scoped logger for a specific component or object.
   * This is useful for logging within a specific class or context.
   *
   * @param category The log category
   * @param scopeName The name of the scope (e.g., class name, component name)
   * @return A ScopedLogger instance that automatically includes the scope name in logs
   */
  fun scoped(category: Category, scopeName: String): ScopedLogger {
    return ScopedLogger(category, scopeName)
  }

  /**
   * Scoped logger that automatically includes a scope name in log messages.
   * This makes it easy to identify which component is generating logs.
   */
  class ScopedLogger(
      val category: Category,
      val scopeName: String,
  ) {
    fun verboseWithContext(messageProvider: () -> Pair<String, Map<String, Any?>>) {
      // Same lazy pattern as the top-level functions, but tagged with scopeName instead of
      // GLOBAL_TAG.
      if (isLoggable(Level.VERBOSE, category)) {
        val (message, context) = messageProvider()
        log(Level.VERBOSE, category, scopeName, message, context)
      }
    }

    fun verbose(message: () -> String) {
      verboseWithContext { message() to emptyMap() }
    }

    fun debugWithContext(messageProvider: () -> Pair<String, Map<String, Any?>>) {
      if (isLoggable(Level.DEBUG, category)) {
        val (message, context) = messageProvider()
        log(Level.DEBUG, category, scopeName, message, context)
      }
    }

    fun debug(message: () -> String) {
      debugWithContext { message() to emptyMap() }
    }

    fun infoWithContext(messageProvider: () -> Pair<String, Map<String, Any?>>) {
      if (isLoggable(Level.INFO, category)) {
        val (message, context) = messageProvider()
        log(Level.INFO, category, scopeName, message, context)
      }
    }

    fun info(message: () -> String) {
      infoWithContext { message() to emptyMap() }
    }

    fun warnWithContext(messageProvider: () -> Pair<String, Map<String, Any?>>) {
      if (isLoggable(Level.WARN, category)) {
        val (message, context) = messageProvider()
        log(Level.WARN, category, scopeName, message, context)
      }
    }

    fun warn(message: () -> String) {
      warnWithContext { message() to emptyMap() }
    }

    fun errorWithContext(messageProvider: () -> Pair<String, Map<String, Any?>>) {
      if (isLoggable(Level.ERROR, category)) {
        val (message, context) = messageProvider()
        log(Level.ERROR, category, scopeName, message, context)
      }
    }

    fun error(message: () -> String) {
      errorWithContext { message() to emptyMap() }
    }

    fun error(throwable: Throwable, messageProvider: () -> Pair<String, Map<String, Any?>>) {
      if (isLoggable(Level.ERROR, category)) {
        val (message, context) = messageProvider()
        // Same merge as the top-level error: the three exception keys overwrite any caller entries
        // with those names.
        val enhancedContext = context + mapOf(
            "exception" to throwable::class.simpleName,
            "exceptionMessage" to throwable.message,
            "stackTrace" to Log.getStackTraceString(throwable),
        )
        log(Level.ERROR, category, scopeName, message, enhancedContext)
      }
    }

    /**
     * Executes a block and logs its duration at DEBUG level.
     * Timing information is included in the log context under the global tag.
     *
     * @param operationName Name of the operation being timed
     * @param block The code to execute and time
     * @return The result of the block
     */
    inline fun <T> timed(operationName: String, block: () -> T): T {
      val startTime = System.nanoTime()
      try {
        return block()
      } finally {
        // Nanoseconds become fractional milliseconds, e.g. 2_500_000 ns gives 2.5, printed as
        // "2.500" by formatValue.
        val durationMs = (System.nanoTime() - startTime) / 1_000_000.0
        // This runs in finally, so "Operation completed" is logged even when the block throws. The
        // tag is GLOBAL_TAG, not scopeName.
        log(
            Level.DEBUG,
            category,
            GLOBAL_TAG,
            "Operation completed",
            mapOf(
                "operation" to operationName,
                "durationMs" to durationMs,
            ),
        )
      }
    }
  }

  /**
   * Executes a block and logs its duration at DEBUG level.
   * The timing information is only logged when the level is enabled.
   *
   * @param category The log category
   * @param operationName Name of the operation being timed
   * @param block The code to execute and time
   * @return The result of the block
   */
  inline fun <T> timed(category: Category, operationName: String, block: () -> T): T {
    val startTime = System.nanoTime()
    try {
      return block()
    } finally {
      // The duration is always measured; log discards it when DEBUG is off for the category. Runs
      // in finally, so it is also logged when the block throws.
      val durationMs = (System.nanoTime() - startTime) / 1_000_000.0
      log(
          Level.DEBUG,
          category,
          GLOBAL_TAG,
          "Operation completed",
          mapOf(
              "operation" to operationName,
              "durationMs" to durationMs,
          ),
      )
    }
  }

  /**
   * Logs function entry at DEBUG level.
   */
  inline fun enter(category: Category, crossinline methodName: () -> String) {
    // Inline with a lazy methodName, so no string is built when DEBUG is off for the category.
    debug(category) { "ENTER: ${methodName()}" }
  }

  /**
   * Logs function exit at DEBUG level.
   */
  inline fun exit(category: Category, crossinline methodName: () -> String) {
    debug(category) { "EXIT: ${methodName()}" }
  }

  /**
   * Logs execution checkpoint. Use for each step in a scenario.
   *
   * @param checkpoint Checkpoint label (e.g., "GLXF-01-TRIGGER-RECEIVED", "GLXF-02-PARSE-COMPLETE")
   * @param context Optional context data for debugging
   */
  fun execStart(checkpoint: String, context: Map<String, Any?> = emptyMap()) {
    if (!isLoggable(Level.INFO, Category.LIFECYCLE)) return
    val contextStr =
        if (context.isNotEmpty())
            " | ${context.entries.joinToString(" ") { (k, v) -> "$k=${formatValue(v)}" }}"
        else ""
    // Gated on INFO for LIFECYCLE, but written straight to Logcat under EXEC_TAG. It skips the
    // usual bracketed format and the callbacks.
    android.util.Log.i(EXEC_TAG, "[$checkpoint] EXECUTING$contextStr")
  }

  /** Marks scenario completion. */
  fun execFinish(checkpoint: String, context: Map<String, Any?> = emptyMap()) {
    if (!isLoggable(Level.INFO, Category.LIFECYCLE)) return
    val contextStr =
        if (context.isNotEmpty())
            " | ${context.entries.joinToString(" ") { (k, v) -> "$k=${formatValue(v)}" }}"
        else ""
    // Same gate and output path as execStart: Logcat only, no callbacks.
    android.util.Log.i(EXEC_TAG, "[$checkpoint] FINISHED$contextStr")
  }

  private const val EXEC_TAG = "SPATIALSDK_EXEC"

  /**
   * Gets the effective log level for a category.
   * Priority: 1) Programmatic override, 2) System property (category), 3) System property (global)
   */
  fun getEffectiveLevel(category: Category): Level {
    // Check programmatic override first
    categoryLevelOverrides[category]?.let {
      return it
    }

    // Check system property for this specific category
    try {
      val systemPropertiesClass = Class.forName("android.os.SystemProperties")
      val get =
          systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
      // The property key uses the enum name, not displayName, e.g. "debug.spatial.log.SCENE". This
      // lookup runs through reflection on every call; only the global level is cached.
      val categoryProp = get.invoke(null, "$PROP_PREFIX.${category.name}", "") as String
      // An empty or unparseable category value, or any reflection failure (for example off-device,
      // where SystemProperties is absent), falls through to the global level.
      if (categoryProp.isNotEmpty()) {
        val parsed = Level.entries.find { it.name.equals(categoryProp, ignoreCase = true) }
        if (parsed != null) {
          return parsed
        }
      }
    } catch (e: Exception) {
      // Fall through to global level
    }

    // Fall back to global level
    return getGlobalLevel()
  }

  /**
   * Checks if a log level is enabled for the given category.
   */
  inline fun isLoggable(level: Level, category: Category): Boolean {
    val effectiveLevel = getEffectiveLevel(category)
    // Priorities are compared, not names. With an effective WARN (3), INFO (2) is dropped and
    // ERROR (4) passes. An effective NONE (5) blocks every real level.
    return level.priority >= effectiveLevel.priority
  }

  /**
   * Core logging function. Formats and outputs the log message to Logcat and registered callbacks.
   */
  fun log(level: Level, category: Category, tag: String, message: String, context: Map<String, Any?>) {
    // The wrappers have already checked, but timed calls log directly, so this second check is
    // what filters those calls.
    if (!isLoggable(level, category)) {
      return
    }

    val timestampMs = System.currentTimeMillis()
    // SimpleDateFormat is not thread-safe, hence one instance per thread. The raw millisecond
    // count is used if none is available.
    val timestamp = timestampFormat.get()?.format(Date(timestampMs)) ?: timestampMs.toString()
    val contextString =
        if (context.isNotEmpty()) {
          " | ${context.entries.joinToString(" ") { (k, v) -> "$k=${formatValue(v)}" }}"
        } else {
          ""
        }

    // Example line: "[SPATIAL][SCENE][14:03:07.250][SPATIAL] Loaded | count=3 name=\"main hall\"".
    val fullMessage = "[${GLOBAL_TAG}][${category.name}][$timestamp][$tag] $message$contextString"

    // Log to Android Logcat
    when (level) {
      Level.VERBOSE -> Log.v(GLOBAL_TAG, fullMessage)
      Level.DEBUG -> Log.d(GLOBAL_TAG, fullMessage)
      Level.INFO -> Log.i(GLOBAL_TAG, fullMessage)
      Level.WARN -> Log.w(GLOBAL_TAG, fullMessage)
      Level.ERROR -> Log.e(GLOBAL_TAG, fullMessage)
      // Level.NONE has the highest priority, so a call logged at NONE always passes isLoggable. It
      // writes nothing to Logcat here but still reaches the callbacks below.
      Level.NONE -> {} // Don't log anything for NONE
    }

    // Notify callbacks
    synchronized(callbackLock) {
      // Callbacks run while callbackLock is held, so another thread that logs waits until every
      // callback has returned. They get the raw message and context rather than fullMessage, with
      // an epoch-millisecond timestamp.
      logCallbacks.toList().forEach { callback ->
        try {
          // Only Exception is caught; an Error thrown by a callback still propagates to the
          // logging caller.
          callback.onLog(level, category, tag, message, context, timestampMs)
        } catch (e: Exception) {
          // Prevent callback errors from crashing the logger
          Log.e(GLOBAL_TAG, "Log callback error: ${e.message}")
        }
      }
    }
  }

  /**
   * Gets the global log level from system properties.
   * Uses caching to avoid frequent reflection calls.
   */
  private fun getGlobalLevel(): Level {
    val now = System.currentTimeMillis()

    // Check cache first
    cachedGlobalLevel?.let { cached ->
      if (now - lastLevelCheckTime < LEVEL_CACHE_DURATION_MS) {
        return cached
      }
    }

    // Read from system properties
    val levelStr =
      try {
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val get = systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
        get.invoke(null, "$PROP_PREFIX.level", DEFAULT_LEVEL) as String
      } catch (e: Exception) {
        DEFAULT_LEVEL
      }

    // An unrecognised property value such as "WARNING" falls back to DEFAULT_LEVEL. Matching
    // ignores case, so "debug" parses as DEBUG.
    val parsed = Level.entries.find { it.name.equals(levelStr, ignoreCase = true) } ?: Level.valueOf(DEFAULT_LEVEL)

    // Update cache
    cachedGlobalLevel = parsed
    lastLevelCheckTime = now

    return parsed
  }

  /**
   * Formats a value for logging. Handles strings, numbers, collections, and maps.
   */
  private fun formatValue(value: Any?): String =
      when (value) {
        is String ->
          if (value.contains(' ') || value.contains('|') || value.contains('=')) {
            "\"${value.replace("\"", "\\\"")}\""
          } else {
            // Strings with a space, '|' or '=' are quoted, with inner quotes escaped, so "a b"
            // becomes "\"a b\"". This keeps the space-separated key=value pairs splittable.
            value
          }
        is Collection<*> -> value.joinToString(",", "[", "]") { formatValue(it) }
        is Array<*> -> value.joinToString(",", "[", "]") { formatValue(it) }
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${it.key}:${formatValue(it.value)}" }
        is Float, is Double -> "%.3f".format(Locale.US, value)
        null -> "null"
        else -> value.toString()
      }

}
