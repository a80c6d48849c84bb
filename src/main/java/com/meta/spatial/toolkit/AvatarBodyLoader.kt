package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser
import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Entity
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

@Deprecated("Use Meta Spatial Editor to add components.")
class AvatarBodyLoader : BaseLoader() {
  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {

    // A missing attribute gives null here, so substring throws; a non-numeric remainder makes
    // toLong throw NumberFormatException.
    var valueString = parser.getAttributeValue(null, "head")
    // Skip the leading prefix character before parsing the entity id
    var entityId = valueString.substring(1).toLong()

    valueString = parser.getAttributeValue(null, "leftHand")
    // Skip the leading prefix character before parsing the entity id
    var entityId2 = valueString.substring(1).toLong()

    valueString = parser.getAttributeValue(null, "rightHand")
    // Skip the leading prefix character before parsing the entity id
    var entityId3 = valueString.substring(1).toLong()

    // Only head and hands are read; root and isPlayerControlled keep their defaults. Throws if the
    // context has no entity.
    ctx.entity_!!.setComponent(AvatarBody(Entity(dm, entityId), Entity(dm, entityId2), Entity(dm, entityId3)))
  }
}
