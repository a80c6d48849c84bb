/*
 * Owns a native swapchain handle made by one of two companion factories, exposes its Android
 * Surface and platform handle, and forwards sampler settings to native code. destroy frees the
 * handle and then sets it to 0, so a later destroy, including the one the finalizer schedules,
 * does nothing. The finalizer does not free the swapchain on its own thread; it hands the object
 * to MainThreadCleanup, which calls destroy.
 */
package com.meta.spatial.runtime

import android.view.Surface
import com.meta.spatial.core.DoNotStripNative
import com.meta.spatial.core.HoldsNativeHandle

@DoNotStripNative @HoldsNativeHandle public class SceneSwapchain(handle: Long) {

  @DoNotStripNative
  public companion object {
    public fun createAsAndroid(width: Int, height: Int, isProtected: Boolean = false): SceneSwapchain =
        SceneSwapchain(nativeCreateAsAndroid(width, height, isProtected))
    public fun create(width: Int, height: Int, numberOfMips: Int): SceneSwapchain =
        SceneSwapchain(nativeCreate(width, height, numberOfMips))

    private external fun nativeCreate(width: Int, height: Int, numberOfMips: Int): Long
    private external fun nativeCreateAsAndroid(w: Int, h: Int, isProtected: Boolean): Long
  }

  public var handle: Long = handle
    private set

  /**
   * Each read calls native code again; the Surface is not cached.
   */
  public val surface: Surface
    get() = nativeGetSurface(handle)

  public fun destroy() {
    if (handle != 0L) {
      nativeDestroy(handle)
      handle = 0L
    }
  }

  /**
   * Returns the same value as handle, which is 0 after destroy.
   */
  public fun nativeHandle(): Long = handle

  public fun platformHandle(): Long {
    return nativeGetPlatformSwapchain(handle)
  }

  public fun updateSampler(sampler: SamplerConfig) {
    // Turns each SamplerConfig enum into its int code and passes lodBias unchanged.
    nativeUpdateSampler(
        handle,
        sampler.magFilter.filter,
        sampler.minFilter.filter,
        sampler.mipmapMode.filter,
        sampler.addressModeU.mode,
        sampler.addressModeV.mode,
        sampler.lodBias,
    )
  }

  @Suppress("Deprecation")
  protected fun finalize() {
    // Hands the object to MainThreadCleanup, which calls destroy later instead of freeing native
    // memory directly inside finalize.
    MainThreadCleanup.scheduleCleanup(this) { swapchain ->
      swapchain.destroy()
    }
  }

  private external fun nativeDestroy(swapchain: Long)

  private external fun nativeGetSurface(swapchain: Long): Surface

  private external fun nativeGetPlatformSwapchain(swapchain: Long): Long

  private external fun nativeUpdateSampler(
      swapchain: Long,
      magFilter: Int,
      minFilter: Int,
      mipmapMode: Int,
      addressModeU: Int,
      addressModeV: Int,
      lodBias: Float,
  )
}
