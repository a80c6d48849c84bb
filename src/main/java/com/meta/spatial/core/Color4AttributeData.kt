/*
 * A value type around an integer id, with data-class equality.
 */
package com.meta.spatial.core

data class Color4AttributeData(val id: Int)
