package com.meta.spatial.core

import android.os.SystemClock

/**
 * Global configs for enabling and disabling Debugging information. Note that enabling callstack
 * capturing may have a performance overhead and should be used with caution.
 */
public object EntityDebugInfo {
  /** Enable or disable callstack capture when creating entities. */
  @JvmStatic public var captureCreationCallstack: Boolean = false

  /** Enable or disable components in Entity.toString() output. */
  @JvmStatic public var includeComponentsInToString: Boolean = false

  /** Maximum number of stack frames to capture for entity creation tracking. */
  private const val MAX_STACK_FRAMES = 15

  /**
   * Returns null while capture is off, so no stack walk happens by default.
   */
  internal fun captureDebugInfoIfEnabled(): EntityCreationDebugInfo? {
    if (!captureCreationCallstack) {
      return null
    }

    return EntityCreationDebugInfo(
        callstack = captureCallstack(),
        creationTimeMs = SystemClock.elapsedRealtime())
  }

  private fun captureCallstack(): String {
    // Drops frames from this helper, the Entity constructor and the Entity companion, so frame 0
    // is the code that created the entity.
    val stackTrace = Throwable().stackTrace
    val filteredStackTrace =
        stackTrace.filter {
          it.className != "com.meta.spatial.core.EntityDebugInfo" &&
              !(it.className == "com.meta.spatial.core.Entity" && it.methodName == "<init>") &&
              it.className != "com.meta.spatial.core.Entity${'$'}Companion"
        }

    return buildString {
      append("Entity created at:\n")
      // At most 15 frames are printed. For example, 20 frames left after filtering adds a "... 5
      // more frames" line.
      filteredStackTrace.take(MAX_STACK_FRAMES).forEachIndexed { index, element ->
        append("  $index: ${element.className}.${element.methodName}(")
        // fileName is null for frames without debug information.
        append("${element.fileName ?: "Unknown"}:")
        append("${element.lineNumber})\n")
      }
      if (filteredStackTrace.size > MAX_STACK_FRAMES) {
        appendLine("  ... ${filteredStackTrace.size - MAX_STACK_FRAMES} more frames")
      }
    }
  }
}
