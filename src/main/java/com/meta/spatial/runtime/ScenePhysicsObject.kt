/*
 * Keeps the old name in this package only to redirect callers: the ERROR-level deprecation stops
 * compilation and suggests the physics package's class, and the init block throws if an instance
 * is created anyway.
 */
package com.meta.spatial.runtime

/**
 * ScenePhysicsObject has moved to com.meta.spatial.physics package.
 *
 * Update your import to:
 * ```
 * import com.meta.spatial.physics.ScenePhysicsObject
 * ```
 */
@Deprecated(
    message =
        "ScenePhysicsObject has moved to com.meta.spatial.physics package. Update your " +
            "import to: import com.meta.spatial.physics.ScenePhysicsObject. See the KDoc above for " +
            "full migration guide.",
    replaceWith = ReplaceWith("ScenePhysicsObject", "com.meta.spatial.physics.ScenePhysicsObject"),
    level = DeprecationLevel.ERROR,
)
class ScenePhysicsObject private constructor() {
  /**
   * Reached only by construction that gets past the private constructor, such as through
   * reflection.
   */
  init {
    throw UnsupportedOperationException(
        "ScenePhysicsObject has moved to com.meta.spatial.physics package. " +
            "Update your import to: import com.meta.spatial.physics.ScenePhysicsObject"
    )
  }
}
