/*
 * Inflates an XML resource into DataModel entities by recursive descent. parse copies the incoming
 * context, lets a subclass read the current element's attributes, then walks its children. Each
 * child start tag is resolved by reflection to a class named after the tag plus "Loader", and that
 * loader reads the child's whole subtree from the same parser. Attributes must be read before
 * next() moves the parser off the start tag.
 */
package com.meta.spatial.toolkit.inflate

import android.content.res.XmlResourceParser
import android.util.Log
import com.meta.spatial.core.DataModel
import org.xmlpull.v1.XmlPullParser

@Deprecated(
    "Use glXFManager.inflateGLXF() to inflate GLXF scene instead",
    level = DeprecationLevel.WARNING,
)
open class BaseLoader() {
  companion object {
    private const val TAG = "BaseLoader"
  }

  fun parse(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    // The copy keeps a child's entity_ from leaking back to its parent or siblings.
    val ctx = LoaderContext(ctx)
    parseAttributes(ctx, dm, parser)
    parseHierarchy(ctx, dm, parser)
  }

  private fun isFullyQualitified(name: String): Boolean {
    return name.indexOf('.') != -1
  }

  private fun parseHierarchy(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
    var eventType = parser.next()

    // Stops at this element's own END_TAG, because each nested element's end tag is consumed
    // inside its loader's recursive parse.
    while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
      val tagName = parser.getName()

      if (eventType == XmlPullParser.START_TAG) {
        try {
          var loaderCls: Class<*>

          // Unqualified tag names resolve to loaders in this package.
          if (isFullyQualitified(tagName!!)) {
            // For example, "a.b.Foo" loads class "a.b.FooLoader".
            loaderCls = Class.forName(tagName + "Loader")
          } else {
            loaderCls = Class.forName("com.meta.spatial.toolkit.inflate." + tagName + "Loader")
          }

          // Needs a no-argument constructor, and the class must extend BaseLoader or the cast
          // fails.
          val loaderObj = loaderCls.getDeclaredConstructor().newInstance()
          (loaderObj as BaseLoader).parse(ctx, dm, parser)
        } catch (e: ClassNotFoundException) {
          Log.e(
              TAG,
              "Could not load `" +
                  tagName +
                  "`. Please make sure there is a `" +
                  tagName +
                  "Loader.kt` class.",
              e)
          throw e
        }
      }

      eventType = parser.next()
    }
  }

  protected open fun parseAttributes(ctx: LoaderContext, dm: DataModel, parser: XmlResourceParser) {
  }
}
