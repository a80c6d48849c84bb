/*
 * Deprecated XML loader that reads a comma-separated value attribute into a Scale and sets it on
 * the entity being loaded.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(message = "Use Meta Spatial Editor to add components.")
class ScaleLoader : BaseLoader() {

  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // A missing attribute falls back to "1", which takes the single-value branch.
    val valueStr = parser.getAttributeValue(null, "value") ?: "1"
    val entries = valueStr.split(",".toRegex()).toTypedArray()
    val component =
        Scale(
            if (entries.size == 1) {
              Vector3(entries[0].toFloat())
            } else {
              // "1,2,3" gives Vector3(1,2,3); entries past the third are ignored.
              Vector3(entries[0].toFloat(), entries[1].toFloat(), entries[2].toFloat())
            })
    ctx.entity_!!.setComponent(component)
  }

}
