/*
 * Pairs a type name with an optional list of inner type names.
 */
package com.meta.spatial.toolkit

class GLXFAttributeTypeReference(val type: String, val innerTypes: List<String>? = null)
