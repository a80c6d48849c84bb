package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/** Loader that adds a [Hittable] component to the entity being inflated. */
@Deprecated(message = "Use Meta Spatial Editor to add components.")
class HittableLoader : BaseLoader {
  constructor() : super()

  /**
   * Sets a [Hittable] component using [MeshCollision.LineTest] on the entity being loaded.
   *
   * @param ctx
   * @param dm
   * @param parser
   */
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // Throws if the context has no entity. The parser is never read, so the default LineTest is
    // always used.
    ctx.entity_!!.setComponent(Hittable())
  }
}
