/*
 * Handles an XML element by attaching a default ScenePlane to the context's current entity. It
 * reads no XML attributes, and !! throws when the context has no entity.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(message = "Use Meta Spatial Editor to add components.")
class ScenePlaneLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    val entity = ctx.entity_!!
    val component = ScenePlane()
    entity.setComponent(component)
  }
}
