/*
 * Turns one scene XML element into a Transform component on the entity being loaded. The
 * translation comes from a comma-separated "translation" attribute. The orientation comes from
 * either "quaternion" or "rotation", and setting both throws.
 */
package com.meta.spatial.toolkit

import android.content.res.XmlResourceParser

import com.meta.spatial.core.DataModel
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Vector3
import com.meta.spatial.toolkit.inflate.BaseLoader
import com.meta.spatial.toolkit.inflate.LoaderContext

/**
 * Loads a Transform component from scene XML attributes.
 */
@Deprecated("Use Meta Spatial Editor to add components.")
public class TransformLoader() : BaseLoader() {

  override fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // getAttributeValue with a null namespace returns null for an absent attribute, which selects
    // the default string.
    var translation: String = parser.getAttributeValue(null, "translation") ?: "0,0,0"
    var rotation: String = parser.getAttributeValue(null, "rotation") ?: "0,0,0"
    var quaternion: String = parser.getAttributeValue(null, "quaternion") ?: "0,0,0,1"
    if (parser.getAttributeValue(null, "rotation") != null
        && parser.getAttributeValue(null, "quaternion") != null) {
      throw Exception(
          "Both rotation and quaternion are non-null for a Transform in your scene XML. Only one should be set.")
    }
    // Limit 3 keeps extra commas in the last part: "1,2,3,4" yields "3,4", which toFloat rejects.
    // Fewer than three parts throws when indexed.
    val translationArray = translation.split(Regex(","), 3)
    val e = parser.getAttributeValue(null, "quaternion")
    // The presence of the quaternion attribute picks this branch, and its four values go to
    // Quaternion in the given order.
    if (e != null) {
      val quaternionArray = quaternion.split(Regex(","), 4)
      ctx.entity_!!.setComponent(
          Transform(
              Pose(
                  Vector3(
                      translationArray[0].toFloat(),
                      translationArray[1].toFloat(),
                      translationArray[2].toFloat()),
                  Quaternion(
                      quaternionArray[0].toFloat(),
                      quaternionArray[1].toFloat(),
                      quaternionArray[2].toFloat(),
                      quaternionArray[3].toFloat()),
              )))
    } else {
      // With neither attribute set, the default three zeros go to Quaternion's three-argument
      // constructor.
      val rotationArray = rotation.split(Regex(","), 3)
      ctx.entity_!!.setComponent(
          Transform(
              Pose(
                  Vector3(
                      translationArray[0].toFloat(),
                      translationArray[1].toFloat(),
                      translationArray[2].toFloat(),
                  ),
                  Quaternion(
                      rotationArray[0].toFloat(),
                      rotationArray[1].toFloat(),
                      rotationArray[2].toFloat(),
                  ),
              )))
    }
  }
}
