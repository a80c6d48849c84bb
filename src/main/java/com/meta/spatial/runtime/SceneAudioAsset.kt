/*
 * Holds a native audio asset loaded from a local file, along with whether it can be spatialized
 * and its duration, both read once at construction. Instances come only from loadLocalFile, which
 * needs the companion spatialInterface set first or throws. destroy frees the handle and zeroes
 * it, so repeat calls do nothing. finalize hands destroy to MainThreadCleanup instead of calling
 * it directly.
 */
package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle
import com.meta.spatial.core.SpatialInterface

@HoldsNativeHandle
@DoNotStripNative
class SceneAudioAsset private constructor(val spatialInterface_: SpatialInterface, filepath: String) {
    var handle: Long = nativeCreateFromLocalFile(spatialInterface_.appPtr_, filepath)
        private set
    /**
     * Property initializers run in order, so handle is already set when these two queries use it.
     */
    val canBeSpatialized: Boolean = nativeCanBeSpatialized(spatialInterface_.appPtr_, handle)
    val duration: Float = nativeDuration(spatialInterface_.appPtr_, handle)

    fun destroy() {
        if (handle != 0L) {
            nativeDestroy(handle)
        }
        handle = 0
    }

    protected fun finalize() {
        MainThreadCleanup.scheduleCleanup(this) { it.destroy() }
    }

    private external fun nativeCreateFromLocalFile(appInstanceHandle: Long, filepath: String): Long

    private external fun nativeCanBeSpatialized(appInstanceHandle: Long, handle: Long): Boolean

    private external fun nativeDestroy(handle: Long)

    private external fun nativeDuration(appInstanceHandle: Long, handle: Long): Float

    companion object {
        private const val TAG = "SceneAudioAsset"

        var spatialInterface: SpatialInterface? = null

        fun loadLocalFile(filename: String): SceneAudioAsset {
            return SceneAudioAsset(spatialInterface!!, filename)
        }
    }
}
