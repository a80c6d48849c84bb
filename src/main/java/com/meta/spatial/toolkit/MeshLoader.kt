package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import android.net.Uri
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/** Loads a `<Mesh>` tag containing src, attributes and maps it to a `Mesh` component. */
@Deprecated("Use Meta Spatial Editor to add components.")
class MeshLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // Throws when the context has no entity set. Collision is always LineTest, whatever the tag
    // holds.
    ctx.entity_!!.setComponent(
        Mesh(
            Uri.parse(parser.getAttributeValue(null, "src")),
            MeshCollision.LineTest,
            parser.getAttributeValue(null, "shader") ?: ""))
  }
}
