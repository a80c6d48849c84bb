/*
 * Reads the optional type attribute from XML and attaches a Grabbable with that type and default
 * settings.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class GrabbableLoader() : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    val entity = ctx.entity_!!
    // A missing attribute means FACE. The value is upper-cased, and any name outside GrabbableType
    // makes valueOf throw.
    val typeStr = parser.getAttributeValue(null, "type") ?: "FACE"
    val type = fromString(typeStr.uppercase())
    entity.setComponent(Grabbable(type = type))
  }
}

fun fromString(type: String): GrabbableType = GrabbableType.valueOf(type)
