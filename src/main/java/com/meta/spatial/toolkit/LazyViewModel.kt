package com.meta.spatial.toolkit

import kotlin.reflect.KClass

class LazyViewModel<VM : SpatialViewModel>(
    private val args: Map<String, Any>,
    private val owner: SpatialViewModelOwner,
    private val producer: (Map<String, Any>) -> VM,
    private val viewModelClass: KClass<VM>,
) : Lazy<VM> {
  private var cached: VM? = null

  @Suppress("UNCHECKED_CAST")
  override val value: VM
    get() {
      if (cached != null) {
        return cached as VM
      }

      // Reuse a View Model if already instantiated and in the List of View Models
      val existing = owner.viewModels.firstOrNull { it::class == viewModelClass }

      // Matches the exact class only, so an instance of a subclass in owner.viewModels is not
      // reused.
      val resolved =
          when (existing) {
            is SpatialViewModel -> existing // already instantiated and in the List
            else -> {
              val instance = producer(args)
              owner.viewModels += instance
              instance
            }
          }

      // After the first read the producer never runs again for this instance, even if
      // owner.viewModels later changes.
      cached = resolved as VM
      return resolved as VM
    }

  override fun isInitialized(): Boolean = cached != null
}
