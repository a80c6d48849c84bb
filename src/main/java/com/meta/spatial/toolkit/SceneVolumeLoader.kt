/*
 * Inflates a scene volume from XML by attaching a default SceneVolume to the context's current
 * entity, reading none of the parser's attributes; it throws if the context has no entity.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
public class SceneVolumeLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    val entity_ = ctx.entity_!!
    entity_.setComponent(
        SceneVolume(
        ))
  }
}
