/*
 * A deprecated XML loader that sets an Audio component from an element's src and volume
 * attributes, with volume falling back to "1.0".
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import android.net.Uri
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(message = "Use Meta Spatial Editor to add components.")
class AudioLoader : BaseLoader() {
  override fun parseAttributes(
      ctx: LoaderContext,
      dm: DataModel,
      parser: XmlResourceParser,
  ) {
    // The !! throws if the context has no current entity.
    val entity_ = ctx.entity_!!
    val src = parser.getAttributeValue(null, "src")
    val vol = parser.getAttributeValue(null, "volume") ?: "1.0"
    val audioUri = Uri.parse(src)
    // A volume value that is not numeric makes toFloat throw NumberFormatException.
    val volume = vol.toFloat()

    entity_.setComponent(Audio(audioUri, volume))
  }
}
