/*
 * Immutable value holding a single Int id, compared by value.
 */
package com.meta.spatial.core

data class StringAttributeData(val id: Int)
