/*
 * Defines an entity component that stores one URI attribute, plus a companion describing that
 * attribute's layout: its key, type, per-category count, name and string-to-key lookup. The uri
 * property reads and writes through a URIAttribute delegate bound to slot 0, which the init block
 * reserves by calling initLayout(1) first.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.RegisteredAttributeType
import com.meta.spatial.core.URIAttribute
import com.meta.spatial.core.URIAttributeData
import com.meta.spatial.core.CB_EnableCaching

class GLXF(uri: Uri = Uri.EMPTY) : ComponentBase() {
  override var cachable: Boolean = CB_EnableCaching

  override fun typeID(): Int = GLXF.Companion.id

  companion object : ComponentCompanion {
    override val id: Int = R.id.glxf_class
    override val createDefaultInstance: () -> GLXF = { GLXF() }
    val uriId = R.id.glxf_uri
    val uriData = URIAttributeData(uriId)

    override fun attributeCount(): Int = 1

    val attributeKeys_: IntArray = intArrayOf(R.id.glxf_uri)

    override fun attributeKeys(): IntArray = attributeKeys_

    /**
     * Per-category attribute tallies; only the fourth entry is 1, matching the lone URI attribute
     * and summing to attributeCount.
     */
    val attributeTypeCounts_: IntArray = intArrayOf(0, 0, 0, 1)

    override fun attributeTypeCounts(): IntArray = attributeTypeCounts_

    val attributeTypes_: IntArray = intArrayOf(AttributePrimitive.URI.ordinal)

    override fun attributeTypes(): IntArray = attributeTypes_

    val attrMetaData_: Map<Int, Pair<RegisteredAttributeType, String>> =
        mapOf(R.id.glxf_uri to Pair(RegisteredAttributeType.URI, "uri"))

    override fun attributeMetaData(): Map<Int, Pair<RegisteredAttributeType, String>> =
        attrMetaData_

    val keyStringToKeyIntMap_: Map<String, Int> = mapOf("uri" to R.id.glxf_uri)

    override fun keyStringToKeyIntMap(keyString: String): Int? = keyStringToKeyIntMap_[keyString]

    val enumClassesMap_: Map<Int, Class<out Enum<*>>> =
        mapOf<Int, Class<out Enum<*>>>()

    override fun enumClassesMap(): Map<Int, Class<out Enum<*>>> = enumClassesMap_

    val attributeNames_ = arrayOf("uri")

    override fun attributeNames(): Array<String> = attributeNames_

    /**
     * Maps glxf_uri to slot 0, the same slot the uri delegate uses; any other key returns -1.
     */
    override fun keyToIndex(componentKey: Int): Int {
      when (componentKey) {
          R.id.glxf_uri -> return 0
        }
      return -1
    }
  }

  init {
    // Runs before the uri property initializer below, since Kotlin initializes in declaration
    // order, so the single slot exists when the delegate is created.
    initLayout(1)
  }

  var uri: Uri by URIAttribute(uriId, this, 0, uri)

  override fun companion(): ComponentCompanion = GLXF.Companion

  override fun companionUnsafe(): ComponentCompanion = GLXF.Companion
}
