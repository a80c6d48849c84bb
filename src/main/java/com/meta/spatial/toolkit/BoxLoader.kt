/*
 * Parses the min and max XML attributes as comma-separated triples, defaulting each to the origin
 * when absent, and sets the resulting Box on the entity being loaded.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class BoxLoader() : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    val minStr = parser.getAttributeValue(null, "min") ?: """0,0,0"""
    val maxStr = parser.getAttributeValue(null, "max") ?: """0,0,0"""

    // With a limit of 3, extra commas stay in the third part, so "1,2,3,4" gives "3,4" and toFloat
    // throws; fewer than three values throw on indexing.
    val minTrimmed = minStr.split(Regex(""","""), 3).toTypedArray()
    val maxTrimmed = maxStr.split(Regex(""","""), 3).toTypedArray()
    // Throws if the loader context has no current entity.
    val entity = ctx.entity_!!
    val b =
        Box(
            Vector3(minTrimmed[0].toFloat(), minTrimmed[1].toFloat(), minTrimmed[2].toFloat()),
            Vector3(maxTrimmed[0].toFloat(), maxTrimmed[1].toFloat(), maxTrimmed[2].toFloat()),
        )
    entity.setComponent(b)
  }
}
