/*
 * Wraps a native object built from two DataModel handles and drives it with tick, which takes one
 * DataModel per call. This class owns the native pointer: close frees it once and zeroes it, and
 * after that tick throws IllegalArgumentException.
 */
package com.meta.spatial.core

import java.io.Closeable

@SpatialSDKExperimentalAPI
@DoNotStripNative
public class DataModelTestSync(dm1: DataModel, dm2: DataModel) : Closeable {
  private var nativePtr: Long = 0

  init {
    nativePtr = nativeCreate(dm1.handle, dm2.handle)
  }

  public fun tick(dataModel: DataModel): Unit {
    val ptr = this.nativePtr
    require(ptr != 0L) { "DataModelTestSync already closed" }
    nativeTick(ptr, dataModel.handle)
  }

  override fun close() {
    if (nativePtr != 0L) {
      nativeDestroy(nativePtr)
      nativePtr = 0L
    }
  }

  companion object {
    @JvmStatic private external fun nativeCreate(dm1Ptr: Long, dm2Ptr: Long): Long

    @JvmStatic private external fun nativeDestroy(syncPtr: Long)

    @JvmStatic private external fun nativeTick(syncPtr: Long, dmPtr: Long)
  }
}
