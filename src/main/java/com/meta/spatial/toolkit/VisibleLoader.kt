/*
 * Reads an isVisible XML attribute and sets a Visible component on the entity being loaded.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class VisibleLoader() : BaseLoader() {

  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    var isVisible = parser.getAttributeValue(null, "isVisible") ?: "true"
    // Only the exact string "false" gives false; a missing attribute or any other value means
    // visible.
    ctx.entity_!!.setComponent(Visible(isVisible != "false"))
  }
}
