package com.meta.spatial.introspection

import com.meta.spatial.core.BuildConfig
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-singleton registry of introspection nodes.
 *
 * ## Visibility enforcement
 *
 * [list], [read], and [snapshot] **never return or invoke** a `Visibility.Debug` node
 * while [productionMode] is `true`. Attempting to read a debug path returns `null`
 * (as if the node does not exist).
 */
object IntrospectionRegistry {

    /**
     * A concurrent map lets register and unregister run while list, snapshot or unregisterSubtree
     * iterate, without ConcurrentModificationException.
     */
    private val nodes = ConcurrentHashMap<String, Node>()

    /**
     * When `true`, `Visibility.Debug` nodes are excluded from [list], [read], and
     * [snapshot]. Initialized to `!BuildConfig.DEBUG`.
     *
     * Overridable at runtime through [setProductionModeForTesting], which also propagates
     * to the native registry via [NativeIntrospectionRegistry.nativeSetProductionMode].
     */
    @Volatile
    private var productionMode: Boolean = !BuildConfig.DEBUG

    init {
        // Propagate the mode to the native registry.
        try {
            // UnsatisfiedLinkError is ignored so the registry still works without the native
            // library.
            NativeIntrospectionRegistry.nativeSetProductionMode(productionMode)
        } catch (_: UnsatisfiedLinkError) {
            // Native library not available — ignore.
        }
    }

    /**
     * Override the production-mode flag. When `true`, `Visibility.Debug` nodes
     * are excluded from [list], [read], and [snapshot].
     * Intended for tests.
     */
    @JvmStatic
    fun setProductionModeForTesting(value: Boolean) {
        // This is set before the native call, so the JVM-side filter switches even when native
        // propagation is unavailable.
        productionMode = value
        try {
            NativeIntrospectionRegistry.nativeSetProductionMode(value)
        } catch (_: UnsatisfiedLinkError) {
            // Native library not available — ignore.
        }
    }

    @JvmStatic
    fun clearForTesting() {
        nodes.clear()
    }

    fun register(node: Node): Handle {
        // putIfAbsent makes the check and the insert atomic. A duplicate path throws
        // IllegalStateException and keeps the first node.
        val existing = nodes.putIfAbsent(node.path, node)
        check(existing == null) {
            "Introspection node already registered at path: ${node.path}"
        }
        return Handle(node.path) { nodes.remove(it, node) }
    }

    fun unregister(path: String): Boolean {
        return nodes.remove(path) != null
    }

    /**
     * Removes the prefix node and every node below it, and returns how many were removed. Passing
     * "" or "/" removes all nodes.
     */
    fun unregisterSubtree(prefix: String): Int {
        val it = nodes.keys.iterator()
        var count = 0
        while (it.hasNext()) {
            val key = it.next()
            if (matchesSubtree(key, prefix)) {
                it.remove()
                count++
            }
        }
        return count
    }

    /**
     * Results follow map iteration order, which is unspecified. The DumpFormatter methods sort
     * them.
     */
    fun list(pathPrefix: String = "/"): List<NodeMetadata> {
        return nodes.entries
            .filter { matchesPrefixListing(it.key, pathPrefix) }
            .filter { !productionMode || it.value.visibility != Visibility.Debug }
            .map { it.value.toMetadata() }
    }

    /**
     * Read the current value of the node at [path].
     *
     * Returns `null` for unknown paths **and** for `Visibility.Debug` nodes when
     * [productionMode] is active — consistent with [list] exclusion so callers cannot
     * probe for debug nodes by guessing paths.
     */
    fun read(path: String): Value? {
        val node = nodes[path] ?: return null
        // Production mode: Debug nodes are invisible to direct lookup by exact path too.
        if (productionMode && node.visibility == Visibility.Debug) return null
        // The reader runs on the caller's thread, and any exception it throws propagates.
        return node.reader()
    }

    fun snapshot(pathPrefix: String = "/"): Map<String, Value> {
        // Entries keep the concurrent map's unspecified order, and the formatters sort them.
        val out = LinkedHashMap<String, Value>()
        for ((path, node) in nodes) {
            if (!matchesPrefixListing(path, pathPrefix)) continue
            if (productionMode && node.visibility == Visibility.Debug) continue
            // A node that throws aborts the whole snapshot.
            out[path] = node.reader()
        }
        return out
    }

    /**
     * Matches on segment boundaries, so "/a/b" matches "/a/b" and "/a/b/c" but not "/a/bc".
     */
    internal fun matchesSubtree(path: String, prefix: String): Boolean {
        if (prefix.isEmpty() || prefix == "/") return true
        if (!path.startsWith(prefix)) return false
        return path.length == prefix.length || path[prefix.length] == '/'
    }

    private fun matchesPrefixListing(path: String, prefix: String): Boolean =
        matchesSubtree(path, prefix)
}
