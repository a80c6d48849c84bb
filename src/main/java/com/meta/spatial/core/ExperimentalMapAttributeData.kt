package com.meta.spatial.core

/**
 * Represents an experimental map attribute data structure.
 *
 * It holds a unique identifier for the attribute data.
 */
data class ExperimentalMapAttributeData<K, V>(val id: Int)
