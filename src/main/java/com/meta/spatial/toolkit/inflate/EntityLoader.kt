/*
 * Reads the element's "id" attribute, drops its first character and parses the rest as a Long to
 * create a unique entity that descendant loaders receive through the context.
 */
package com.meta.spatial.toolkit.inflate

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel

@Deprecated(
    "Use glXFManager.inflateGLXF() to inflate GLXF scene instead",
    level = DeprecationLevel.WARNING,
)
class EntityLoader() : BaseLoader() {
  override protected fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    val uuidStr: String = parser.getAttributeValue(null, "id")
    val uuid: String = uuidStr.substring(1)
    ctx.entity_ = dm.createUniqueEntity(uuid.toLong())
  }
}
