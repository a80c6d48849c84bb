/*
 * Carries one integer id; as a data class, instances compare equal when ids match.
 */
package com.meta.spatial.core

data class Vector2AttributeData(val id: Int)
