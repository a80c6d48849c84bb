/*
 * Pairs an insertion-ordered map of attribute infos keyed by Int with a version number.
 */
package com.meta.spatial.core

import java.util.LinkedHashMap

@PublishedApi
internal class MutableAttributeInfoMap(var map: MutableMap<Int, AttributeInfo> = LinkedHashMap(), var version: Int = 0)
