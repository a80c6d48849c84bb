package com.meta.spatial.runtime

import com.meta.spatial.core.DoNotStripNative
import dalvik.annotation.optimization.CriticalNative
import dalvik.annotation.optimization.FastNative

/** Access to the native glTF mmap-vs-copy counters. */
@DoNotStripNative
object GLTFStats {
  data class Snapshot(
      val primaryMmap: Long,
      val primaryAssetMmap: Long,
      val sidecarMmap: Long,
      val sidecarAssetMmap: Long,
      val copyFallback: Long,
  ) {
    /**
     * Subtracts field by field, so a snapshot taken after a load minus one taken before gives the
     * counts for that load alone.
     */
    operator fun minus(other: Snapshot) =
        Snapshot(
            primaryMmap - other.primaryMmap,
            primaryAssetMmap - other.primaryAssetMmap,
            sidecarMmap - other.sidecarMmap,
            sidecarAssetMmap - other.sidecarAssetMmap,
            copyFallback - other.copyFallback)

    /**
     * Sums the four mmap counters. copyFallback is not included.
     */
    val anyMmap: Long
      get() = primaryMmap + primaryAssetMmap + sidecarMmap + sidecarAssetMmap

    /**
     * On a difference of snapshots, true means at least one sidecar mmap was counted in that
     * interval.
     */
    val sidecarZeroCopy: Boolean
      get() = sidecarMmap > 0L || sidecarAssetMmap > 0L

    val primaryZeroCopy: Boolean
      get() = primaryMmap > 0L || primaryAssetMmap > 0L
  }

  /**
   * Snapshot of the native glTF mmap counters. Take one before a load and one after and subtract
   * them to see which of [Snapshot.sidecarMmap], [Snapshot.sidecarAssetMmap] and
   * [Snapshot.copyFallback] changed.
   */
  @JvmStatic
  fun snapshot(): Snapshot {
    val stats = nativeGetStats()
    // Relies on the native array holding at least five counters in this order; a shorter array
    // throws.
    return Snapshot(stats[0], stats[1], stats[2], stats[3], stats[4])
  }

  /** Resets the native counters. */
  @JvmStatic @CriticalNative external fun nativeReset()

  @JvmStatic @FastNative external fun nativeGetStats(): LongArray

  @JvmStatic
  fun reset() {
    nativeReset()
  }
}
