package com.meta.spatial.toolkit

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Base class for view models. Resources registered in [closeables], including the view model's
 * coroutine scope, are closed together when the view model is closed.
 */
public abstract class SpatialViewModel(
    private val closeables: ConcurrentHashMap<String, Closeable> = ConcurrentHashMap<String, Closeable>()
) : Closeable {

  public companion object {
    private const val VIEW_MODEL_SCOPE_KEY = "com.meta.spatial.viewmodelscope"
  }

  /** Manages the [CoroutineScope] of this ViewModel */
  protected val viewModelScope: CoroutineScope = run {
    // If the map passed in already holds this key, that entry is reused, and the cast below
    // requires it to be a CoroutineScope.
    val scope =
        closeables.getOrPut(VIEW_MODEL_SCOPE_KEY) {
          // SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs
          // work inline when already on the main thread.
          CloseableScope(SupervisorJob() + Dispatchers.Main.immediate)
        }

    scope as CoroutineScope
  }

  /** Called after all resources of this ViewModel have been closed */
  internal fun onCleared() {}

  /** Closes all resources in use by this ViewModel */
  override fun close() {
    // Closes every entry, the scope included, before onCleared. An exception from one close skips
    // the remaining entries and onCleared.
    for (closeable in closeables) {
        closeable.value.close()
  }
        onCleared()
  }
}

/**
 * Creates a [SpatialViewModel] of type [VM] that is initialized lazily and scoped to the
 * [SpatialViewModelOwner]
 */
public inline fun <reified VM : SpatialViewModel> SpatialViewModelOwner.viewModels(
    args: Map<String, Any> = emptyMap(),
    owner: SpatialViewModelOwner = this,
    noinline producer: (Map<String, Any>) -> VM = { _: Map<String, Any> ->
        VM::class.constructors.firstOrNull { it.parameters.isEmpty() }?.call()
            ?: throw IllegalArgumentException(
                "Primary constructor does not exist or requires one or more parameters.  Please make your primary constructor require zero parameters or provide a factory producer")
    },
): Lazy<VM> =
    LazyViewModel(args, owner, producer, VM::class)
