package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/** Loader for the [Named] component. */
@Deprecated("Use Meta Spatial Editor to add components.")
class NamedLoader : BaseLoader() {

  /** Sets a [Named] component from the `name` attribute, defaulting to "n/a". */
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // A missing name attribute yields null, which is replaced by "n/a" to match the Named default.
    // entity_ must be set, or !! throws NullPointerException.
    ctx.entity_!!.setComponent(Named(parser.getAttributeValue(null, "name") ?: "n/a"))
  }
}
