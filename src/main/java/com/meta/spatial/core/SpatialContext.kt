/*
 * Wraps a Context so that getSystemService, keyed by SpatialInterface's class name, returns the
 * given spatial instance; any other name or class goes to the wrapped context.
 */
package com.meta.spatial.core

import android.content.Context
import android.content.ContextWrapper

internal class SpatialContext(ctx: Context, val spatial: SpatialInterface) :
    ContextWrapper(ctx) {

  override fun getSystemService(name: String): Any? {
    if (name == SpatialInterface::class.java.name) {
      return spatial
    }
    return super.getSystemService(name)
  }

  override fun getSystemServiceName(serviceClass: Class<*>): String? {
    if (serviceClass == SpatialInterface::class.java) {
      return SpatialInterface::class.java.name
    }
    return super.getSystemServiceName(serviceClass)
  }
}
