/*
 * Keeps the loader passed to onAttach and routes loadLibrary through it; onAttach must come first.
 */
package com.meta.spatial.core

abstract class AbstractSpatialFeature : SpatialFeature {

  private lateinit var _libraryLoader: LibraryLoader

  override fun onAttach(libraryLoader: LibraryLoader) {
    this._libraryLoader = libraryLoader
  }

  override fun loadLibrary(libName: String) {
    _libraryLoader.loadLibrary(libName)
  }
}
