/*
 * Holds one integer id; the data class gives value equality and hashing.
 */
package com.meta.spatial.core

data class Vector3AttributeData(val id: Int)
