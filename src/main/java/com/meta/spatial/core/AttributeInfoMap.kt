/*
 * Pairs an Int-keyed AttributeInfo map with a version; defaults are empty and 0.
 */
package com.meta.spatial.core

internal data class AttributeInfoMap(val map: Map<Int, AttributeInfo> = emptyMap(), val version: Int = 0)
