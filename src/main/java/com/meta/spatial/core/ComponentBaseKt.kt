/*
 * Sets the caching flag from the build's cache level, and runs a block whose recycler is emptied
 * afterward.
 */
@file:JvmName("ComponentBaseKt")

package com.meta.spatial.core

var CB_EnableCaching: Boolean = BuildConfig.COMPONENTCACHE_LEVEL >= 2

fun <T> recycler(func: (components: ComponentRecyler) -> T): T {
  val recycler = ComponentRecyler()
  val returnValue = func(recycler)
  recycler.recycleAll()
  return returnValue
}
