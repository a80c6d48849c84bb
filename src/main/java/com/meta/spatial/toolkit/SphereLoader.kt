/*
 * Reads an XML element's radius attribute and sets a Sphere of that radius on the loader context's
 * entity.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/** @suppress */
@Deprecated("Use Meta Spatial Editor to add components.")
public class SphereLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // A missing radius falls back to "1f", which parses to 1.0; non-numeric text throws
    // NumberFormatException.
    var radiusStr = parser.getAttributeValue(null, "radius") ?: "1f"
    ctx.entity_!!.setComponent(Sphere(radiusStr.toFloat()))
  }
}
