package com.meta.spatial.introspection

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Returned by [IntrospectionRegistry.register]. Call [close] to remove the node from the
 * registry. After close(), subsequent calls are no-ops. No reference-count semantics.
 */
class Handle internal constructor(
    internal val path: String,
    private val onClose: (String) -> Unit
) {
    /**
     * compareAndSet lets onClose run at most once, even when threads call close concurrently.
     */
    private val closed = AtomicBoolean(false)

    fun close() {
        if (closed.compareAndSet(false, true)) {
            onClose(path)
        }
    }
}
