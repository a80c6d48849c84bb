/*
 * Attaches a SupportsLocomotion component to the entity being inflated when its XML element is
 * parsed, reading no attributes from it.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/** 已废弃,请使用Meta Spatial 编辑器添加组件. */
@Deprecated("Use Meta Spatial Editor to add components.")
class SupportsLocomotionLoader : BaseLoader() {

  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // Throws NullPointerException unless ctx.entity_ is set before this runs.
    ctx.entity_!!.setComponent(SupportsLocomotion())
  }
}
