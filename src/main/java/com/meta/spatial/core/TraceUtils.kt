/*
 * Wraps Android systrace calls so sections, async sections and counters are emitted only in debug
 * builds or when forceEnabled is set, and do nothing otherwise. Each beginSection is paired with
 * an endSection on the same thread. Each async section hands out an id that endAsyncSection must
 * receive together with the same name.
 */
package com.meta.spatial.core

import android.os.Trace

object TraceUtils {
  var forceEnabled: Boolean = false
  /**
   * Next async id. It starts at 1 so that 0 can mean no section was opened.
   */
  var cookie: Int = 1

  @Suppress("NOTHING_TO_INLINE")
  inline fun beginSection(sectionName: String) {
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.beginSection(sectionName)
    }
  }

  @Suppress("NOTHING_TO_INLINE")
  inline fun endSection() {
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.endSection()
    }
  }

  fun beginAsyncSection(sectionName: String): Int {
    val id =
        if (BuildConfig.DEBUG || forceEnabled) {
          val id = cookie++
          Trace.beginAsyncSection(sectionName, id)
          id
        } else {
          0
        }
    return id
  }

  fun endAsyncSection(sectionName: String, id: Int) {
    if (id != 0) {
      if (BuildConfig.DEBUG || forceEnabled) {
        Trace.endAsyncSection(sectionName, id)
      }
    }
  }

  inline fun trace(sectionName: String, block: () -> Unit) {
    beginSection(sectionName)
    try {
      block()
    } finally {
      endSection()
    }
  }

  inline fun traceAsync(sectionName: String, block: () -> Unit) {
    val id = beginAsyncSection(sectionName)
    try {
      block()
    } finally {
      endAsyncSection(sectionName, id)
    }
  }

  @Suppress("NOTHING_TO_INLINE")
  inline fun setCounter(counterName: String, counterValue: Long) {
    if (BuildConfig.DEBUG || forceEnabled) {
      Trace.setCounter(counterName, counterValue)
    }
  }
}
