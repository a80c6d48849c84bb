package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/**
 * PanelLoader adds a Panel component to an entity from entity-definition XML. The optional "src"
 * attribute gives the panel registration id after its first character; without it, the entity's
 * id is used.
 */
@Deprecated("Use Meta Spatial Editor to add components.")
class PanelLoader() : BaseLoader() {

  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // "src" is parsed after its first character; an empty value or a non-integer remainder throws.
    // Without "src", the Long entity id is narrowed to Int, and ctx.entity_ must be set.
    val panelId = parser.getAttributeValue(null, "src")?.substring(1)?.toInt() ?: ctx.entity_!!.id.toInt()
    ctx.entity_!!.setComponent(Panel(panelId))
  }
}
