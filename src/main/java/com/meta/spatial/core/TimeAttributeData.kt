/*
 * Wraps one integer id in a data class, so equality and hashing compare ids only.
 */
package com.meta.spatial.core

internal data class TimeAttributeData(val id: Int)
