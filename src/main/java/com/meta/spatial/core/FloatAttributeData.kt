/*
 * Data class holding one Int id, compared and hashed by value.
 */
package com.meta.spatial.core

data class FloatAttributeData(val id: Int)
