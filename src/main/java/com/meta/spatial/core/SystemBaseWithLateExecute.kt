package com.meta.spatial.core

/**
 * A variation on `SystemBase` whose `lateExecute()` method is called at the very end of each frame.
 */
abstract class SystemBaseWithLateExecute : SystemBase() {
  /** This will be run once per frame at the very end, after everything else has been run */
  abstract fun lateExecute()
}
