/*
 * Sets a TransformParent component on the loading entity. The parent comes from the "parent"
 * attribute: its first character is dropped and the rest is parsed as a Long id.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/**
 * Loads a TransformParent component from scene XML attributes.
 */
@Deprecated("Use Meta Spatial Editor to add components.")
public class TransformParentLoader() : BaseLoader()  {
    override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
        // A missing attribute fails at substring, and a non-numeric remainder throws
        // NumberFormatException.
        ctx.entity_!!.setComponent(TransformParent(Entity(dm, parser.getAttributeValue(null, "parent").substring(1).toLong())))
    }
}
