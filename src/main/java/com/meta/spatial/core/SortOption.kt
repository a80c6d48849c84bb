/*
 * Ordinals are the order codes SortBuilder emits, so declaration order matters.
 */
package com.meta.spatial.core

enum class SortOption {
    ASC,
    DESC,
    ASC_CASE_INSENSITIVE,
    DESC_CASE_INSENSITIVE,
}
