/*
 * Data class holding a single integer id, compared by value.
 */
package com.meta.spatial.core

data class PoseAttributeData(val id: Int)
