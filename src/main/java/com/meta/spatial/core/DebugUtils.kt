/*
 * Kotlin entry point that calls the native crash trigger through JNI.
 */
package com.meta.spatial.core

@DoNotStripNative
object DebugUtils {
  // JNI expects Java_com_meta_spatial_core_DebugUtils_nativeTriggerCrash
  @JvmStatic external fun nativeTriggerCrash()

  fun triggerCrash() {
    nativeTriggerCrash()
  }
}
