package com.meta.spatial.core

/**
 * Experimental Delete Listener Holder API.
 * @Experimental This API is experimental and is likely to change in the future.
 */
@SpatialSDKExperimentalAPI
class DeleteListenerHolder(val listener: (Long) -> Unit) {
  /** Invoke the listener. */
  operator fun invoke(entityId: Long) {
    // Runs synchronously on the caller's thread, so listener exceptions reach the caller.
    listener(entityId)
  }
}
