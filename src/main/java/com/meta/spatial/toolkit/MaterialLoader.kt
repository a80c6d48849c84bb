/*
 * Reads attributes from one XML element and sets a Material component on the loader context's
 * entity. Missing attributes fall back to defaults: not unlit, color "0,0,0,1", OPAQUE alpha,
 * empty shader and texture id 0, while roughness and metallic keep the Material's own values
 * unless given.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.Color4
import com.meta.spatial.core.DataModel
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated(message = "Use Meta Spatial Editor to add components.")
class MaterialLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    val unlitStr = parser.getAttributeValue(null, "unlit")
    val unlit = unlitStr?.toBoolean() ?: false
    val baseTexture = parser.getAttributeValue(null, "baseTextureAndroidResourceId")
    val baseColor = parser.getAttributeValue(null, "baseColor") ?: "0,0,0,1"
    val alphaMode = parser.getAttributeValue(null, "alphaMode") ?: "OPAQUE"
    // The color string needs four comma-separated numbers, since indices 0 to 3 are read below.
    val vecs = baseColor.split(Regex(","), 4).toTypedArray()
    val roughnessStr = parser.getAttributeValue(null, "roughness")
    val roughness = roughnessStr?.toFloat()
    val metallicStr = parser.getAttributeValue(null, "metallic")
    val metallic = metallicStr?.toFloat()
    // The resource id attribute carries a one-character prefix before the number
    val resId: Int? = baseTexture?.substring(1)?.toInt()
    val shader = parser.getAttributeValue(null, "shader") ?: ""
    // The context's entity must already be set, or the !! throws.
    ctx.entity_!!.setComponent(
        Material().apply {
          // The text must match an AlphaMode constant name exactly, or valueOf throws; the
          // component stores its ordinal.
          this.alphaMode = AlphaMode.valueOf(alphaMode).ordinal
          baseTextureAndroidResourceId = resId ?: 0
          this.unlit = unlit
          this.shader = shader
          this.baseColor =
              Color4(
                  vecs[0].toFloat(),
                  vecs[1].toFloat(),
                  vecs[2].toFloat(),
                  vecs[3].toFloat(),
              )
          if (roughness != null) {
            this.roughness = roughness
          }
          if (metallic != null) {
            this.metallic = metallic
          }
        }
    )
  }
}
