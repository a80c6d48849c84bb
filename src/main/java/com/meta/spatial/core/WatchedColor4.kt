/*
 * Copy of a Color4 that reports in-place channel changes to the Color4Attribute it belongs to.
 * Each setter stores the new value and then calls markDirty with this wrapper. The attribute is
 * held weakly, so once it is collected a write still takes effect but is no longer reported.
 */
package com.meta.spatial.core

import java.lang.ref.WeakReference

internal class WatchedColor4(attribute: Color4Attribute, value: Color4) :
    Color4(value.red, value.green, value.blue, value.alpha) {
  private val attribute = WeakReference(attribute)

  override var red: Float
    get() = super.red
    set(value) {
      // Writing the same value returns early, so no version is stamped.
      if (super.red == value) {
        return
      }
      super.red = value
      attribute.get()?.markDirty(this)
    }

  override var green: Float
    get() = super.green
    set(value) {
      if (super.green == value) {
        return
      }
      super.green = value
      attribute.get()?.markDirty(this)
    }

  override var blue: Float
    get() = super.blue
    set(value) {
      if (super.blue == value) {
        return
      }
      super.blue = value
      attribute.get()?.markDirty(this)
    }

  override var alpha: Float
    get() = super.alpha
    set(value) {
      if (super.alpha == value) {
        return
      }
      super.alpha = value
      attribute.get()?.markDirty(this)
    }

  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    // Equality accepts any Color4, so a wrapper equals a plain Color4 with the same four channels.
    if (other !is Color4) {
      return false
    }

    return red == other.red &&
        green == other.green &&
        blue == other.blue &&
        alpha == other.alpha
  }
}
