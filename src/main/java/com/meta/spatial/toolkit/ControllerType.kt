/*
 * Enumerates the input source kinds stored in Controller's type attribute.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.DoNotStrip

@DoNotStrip
public enum class ControllerType {
  CONTROLLER,
  HAND,
  EYES,
}
