package com.meta.spatial.core

/**
 * Lets callers supply how a named native library is loaded.
 */
interface LibraryLoader {
  /**
   * Loads the native library matching the name provided.
   *
   * @param name Name which uniquely identifies the native library
   */
  fun loadLibrary(name: String)
}
